package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.subscriptions.EntitlementsSummary;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.grows.GrowsManager;
import biz.brarorex.pcng.service.impl.DocProcEntitlementManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.io.Files;
import com.papercut.server.lang.ext.device.EraserDevicesModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * The main dashboard in the system.
 */
public abstract class Dashboard extends BasePaperCutPage implements PageRenderListener {

  @SuppressWarnings("NonConstantLogger")
  private static final Logger logger = LoggerFactory.getLogger(Dashboard.class);

  public static final String PAGE_NAME = "Dashboard";
  public static final int DAYS_BEFORE_DISPLAYING_SUPPORT_EXPIRY_WARNING = 30;
  public static final int DAYS_BEFORE_DISPLAYING_LICENSE_EXPIRY_WARNING = 10;

  /**
   * Per-render caches; null means not computed yet. pageBeginRender clears them, so each render
   * queries again once.
   */
  Boolean hasFaxDevicesExceededCached;
  Boolean hasCloudDocProcDevicesExceededCached;

  @Override
  public abstract ConfigManager getConfigManager();

  public abstract LicenseManager getLicenseManager();

  @Override
  public abstract SubscriptionsStateManager getSubscriptionsStateManager();

  public abstract ExtDeviceManager getExtDeviceManager();

  public abstract ExternalUrlManager getExternalUrlManager();

  public abstract ScanActionManager getScanActionManager();

  public abstract GrowsManager getGrowsManager();

  public abstract DocProcEntitlementManager getDocProcEntitlementManager();

  @Override
  public abstract CreditUtilities getCreditUtilities();

  @Nullable
  public abstract LicenseManager.License getLicense();

  public abstract void setLicense(LicenseManager.License license);

  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessDashboardSection);
  }

  public void pageBeginRender(PageEvent event) {
    logger.debug("pageBeginRender: Dashboard");

    // only re-render if we are not rewinding the form
    if (!event.getRequestCycle().isRewinding()) {
      // Called only for its side effect: it loads the license into the page property once, so
      // later checks in this render share it.
      getCachedLicense();
      hasFaxDevicesExceededCached = null;
      hasCloudDocProcDevicesExceededCached = null;
    }
  }

  /**
   * Fetches from LicenseManager only when the page property is still null, then stores the result
   * there.
   */
  private LicenseManager.License getCachedLicense() {
    LicenseManager.License license = getLicense();

    if (license == null) {
      license = getLicenseManager().getLicence();
      setLicense(license);
    }
    return license;
  }

  /**
   * Is the what's next panel visible?
   *
   * @return True if it is shown, false if its hidden.
   */
  public boolean isShowWhatsNextGadget() {
    return getConfigManager().getBoolean("dashboard.gadget.whats-next.show");
  }

  public boolean isShowErases() {
    EraserDevicesModel eraserDevicesModel = getEraserViewModel();
    // A missing bean, no enabled erasers, or zero erased sheets each hide the section.
    return eraserDevicesModel != null
        && eraserDevicesModel.anyErasersEnabled()
        && eraserDevicesModel.getTotalNumberOfErasedSheets() > 0;
  }

  public boolean isShowGrows() {
    return getGrowsManager().getShouldReport();
  }

  @Nullable
  private EraserDevicesModel getEraserViewModel() {
    EraserDevicesModel eraserDevicesModel = null;
    try {
      // A missing bean is logged and treated as absent rather than thrown.
      eraserDevicesModel =
          ((Global) getGlobal()).getApplicationContext().getBean(EraserDevicesModel.class);
    } catch (NoSuchBeanDefinitionException e) {
      logger.warn("No {} bean found", EraserDevicesModel.class.getName());
    }
    return eraserDevicesModel;
  }

  /**
   * Return the JS to populate a confirm then remove dialog box on the given widgetId. This ID is
   * used to lookup the Title for the confirm message.
   *
   * @param gadgetId The id of the gadget, used to lookup title of the div element.
   * @return The JS to execute to ensure the title is embedded into the confirm dialog and that it
   * works in jQuery UI.
   */
  public String getConfirmRemoveGadgetJS(String gadgetId) {
    // All three texts are inserted into single-quoted JavaScript literals, so they come from the
    // JS-safe message helpers.
    String message = formatJSSafe("confirm-remove", getMessage(gadgetId + ".title"));
    String remove = getMessageJSSafe("remove");
    String cancel = getMessageJSSafe("cancel");

    // href is captured first because "this" inside the button callbacks is the dialog. The final
    // "return false" cancels the link's own navigation, so removal happens only via the Remove
    // button.
    return "var href = this.href;"
        + "var $dialog = $('<div></div>')"
        + "  .html('"
        + message
        + "')"
        + "  .dialog({"
        + "    bgiframe: true,"
        + "    modal: true,"
        + "    buttons: {"
        + "      '"
        + remove
        + "': function() {"
        + "        window.location.href = href;"
        + "        $(this).dialog('close');"
        + "      },"
        + "      '"
        + cancel
        + "': function() {"
        + "        $(this).dialog('close');"
        + "      }"
        + "    }"
        + "  });"
        + "return false;";
  }

  /**
   * Remove the what's next panel and set the config.
   *
   * @param cycle Request cycle.
   */
  public void removeWhatsNextGadget(IRequestCycle cycle) {

    getConfigManager().setBoolean("dashboard.gadget.whats-next.show", false);
  }

  /**
   * Display dashboard news gadget if there is news content to be shown.
   *
   * @return True if there is content to display, false if no news.
   */
  public boolean isShowNewsGadget() {
    // News is hidden unless the brand check on the application info is true.
    if (!getApplicationInfo().isPaperCutBrand()) {
      return false;
    }

    String url = getNewsIframeURL();
    if (StringUtils.isBlank(url)) {
      return false;
    }

    String scheme = getRequestCycle().getRequestContext().getScheme();
    // When the page is served over HTTPS, a news URL that does not start with "https" is not
    // embedded. The prefix check is case-sensitive.
    if ("https".equalsIgnoreCase(scheme) && !url.startsWith("https")) {
      logger.debug("Dashboard URL is not HTTPS, do not display.");
      return false;
    }
    return true;
  }

  /**
   * Has the users exceeded their license limit.
   *
   * @return True if they have exceeded user limit in license, false if not.
   */
  public boolean hasUsersExceededLicenseLimit() {
    LicenseManager.License l = getCachedLicense();
    // A negative licensed-user count short-circuits to false, so no user count is taken.
    if (l.getNumberOfLicensedUsers() < 0) {
      return false;
    }

    return LicenseUtils.getNumberOfUsers(l) > l.getAvailableUsers();
  }

  /**
   * Have they exceeded the device limits in their license?
   *
   * @return True if they have exceeded the device limits in their license, false if no.
   */
  public boolean hasDevicesExceededLicenseLimit() {

    // The presence of a grace-period expiry date is itself the signal that the device limit was
    // exceeded.
    return (getCachedLicense().getGracePeriodDevicesExpiry() != null);
  }

  /**
   * Has their grace period to upgrade their license to continue printing for more devices
   * expired?
   *
   * @return True if the expiry date has passed or false if days left still greater then zero.
   */
  public boolean isGracePeriodDevicesExpired() {
    // Subscription-mode licenses never report an expired grace period here.
    return !getCachedLicense().isSubscriptionMode()
        && getCachedLicense().hasGracePeriodDevicesExpired();
  }

  /**
   * Should the gadget displaying the subscription expiry be visible?
   *
   * @return True if the subscription will expire in 30 days or less.
   */
  public boolean displayExpiringSubscription() {
    EntitlementsSummary summary = getSubscriptionsStateManager().getState();
    // Inclusive threshold: 30 days remaining shows the gadget, 31 does not.
    return summary.getNextDaysRemaining() <= DAYS_BEFORE_DISPLAYING_SUPPORT_EXPIRY_WARNING;
  }

  /**
   * Should the gadget displaying the support expiry be visible?
   *
   * @return True if the expiry date is not null and updates haven't expired otherwise false.
   */
  public boolean displaySupportDaysRemaining() {

    Date supportExpiryDate = getCachedLicense().getUpdatesExpiryDate();

    return supportExpiryDate != null && !getCachedLicense().haveUpdatesExpired();
  }

  /**
   * The very basic compliance handler for fax devices.
   *
   * @return True if the license doesn't cover the advanced fax devices in use.
   */
  public boolean hasFaxDevicesExceededLicenseLimit() {
    if (hasFaxDevicesExceededCached == null) {
      // A null license returns false without filling the cache, so a later call tries again.
      if (getLicense() == null) {
        logger.debug("Dashboard license is null, can not check.");
        return false;
      }
      Pair<Boolean, Integer> checkAvailableAdvancedScanning =
          getLicense().getAvailableAdvancedScanning(getExtDeviceManager(), 0);

      // Caches the inverse of the pair's first element. The second element, the available count,
      // is only logged, and the device count query runs only when the limit is exceeded.
      hasFaxDevicesExceededCached = !checkAvailableAdvancedScanning.get0();
      if (hasFaxDevicesExceededCached) {
        int numAdvancedFaxDevices = getExtDeviceManager().findNumberOfAdvancedFaxDevices();
        logger.debug(
            "Number of advanced fax devices in use: {} - available {}",
            numAdvancedFaxDevices,
            checkAvailableAdvancedScanning.get1());
      }
    }

    return hasFaxDevicesExceededCached;
  }

  /**
   * Has the server exceeded the max concurrent DocProc entitlements.
   *
   * @return True if exceeded and false otherwise.
   */
  public boolean hasCloudDocProcExceededLicenseLimit() {
    if (hasCloudDocProcDevicesExceededCached == null) {
      // Only a negative remaining count is over the limit; zero remaining is not.
      hasCloudDocProcDevicesExceededCached =
          getDocProcEntitlementManager().getRemainingAvailability(true) < 0;
    }
    return hasCloudDocProcDevicesExceededCached;
  }

  /**
   * Should the license gadget be displayed?  Displayed if any of the license details need attention
   * (e.g about to expire).
   *
   * @return True if should be displayed, false if not.
   */
  public boolean isShowLicenseGadget() {
    // Short-circuit evaluation: the fax and DocProc checks, which query devices and entitlements,
    // run only when every earlier check is false.
    return displaySupportExpiryDate()
        || displayLicenseExpiryDate()
        || displaySubscriptionExpiryDate()
        || displayPromotionExpiryDate()
        || hasDevicesExceededLicenseLimit()
        || hasUsersExceededLicenseLimit()
        || hasFaxDevicesExceededLicenseLimit()
        || hasCloudDocProcExceededLicenseLimit();
  }

  /**
   * By default display a fairly generic title, but if our custom title is present in props use that
   * instead.
   *
   * @return A title for the custom gadget.
   */
  public String getCustomWidgetTitle() {
    String customTitle =
        getConfigManager().getString("dashboard.gadget.custom.title", "");

    // A blank value, including whitespace only, falls back to the localized default title.
    if (StringUtils.isBlank(customTitle)) {
      customTitle = getMessage("custom.default-title");
    }

    return customTitle;
  }

  /**
   * Based on the request, get the URL to include for the dashboard news iframe.
   *
   * @return The URL of the news gadget.
   */
  public String getNewsIframeURL() {
    String scheme = getRequestCycle().getRequestContext().getRequest().getScheme();
    boolean isHTTPS = "https".equalsIgnoreCase(scheme);

    return getExternalUrlManager()
        .getUrl(ExternalUrlManager.URLType.DashboardNews, isHTTPS, getCachedLicense());
  }

  /**
   * How often to refresh the printer status widget.
   *
   * @return The number of seconds between refreshes, default 20
   */
  public int getPrinterStatusRefreshInterval() {
    int refresh =
        getConfigManager()
            .getIntegerWithDefault("dashboard.gadget.printer-status.refresh-seconds", 20);

    // Clamped to at least 1 second, so a configured 0 or negative value gives 1.
    int retRefresh = Integer.max(refresh, 1);
    logger.debug("Using a print status refresh interval of {} seconds", retRefresh);
    return retRefresh;
  }

  /**
   * Should the subscription expiry date gadget be visible?
   *
   * @return True if it should and false if it shouldn't.
   */
  public boolean displaySubscriptionExpiryDate() {

    EntitlementsSummary summary = getSubscriptionsStateManager().getState();
    // Shows within 30 days before the next expiry, or up to 7 days after the last one, and only in
    // subscription mode.
    return getCachedLicense().isSubscriptionMode()
        && (summary.getNextDaysRemaining() <= DAYS_BEFORE_DISPLAYING_SUPPORT_EXPIRY_WARNING
        || summary.getLastExpiredDaysSince() <= 7);
  }

  /**
   * Should the support expiry time period box should be displayed?
   *
   * @return True to display it, false to hide it.
   */
  public boolean displaySupportExpiryDate() {
    Date currentDate = new Date();
    Date supportExpiryDate = getCachedLicense().getSupportExpiryDate();
    return supportExpiryDate != null
        && !getCachedLicense().isSubscriptionMode()
        && DateTimeUtils.daysBetween(supportExpiryDate, currentDate)
        <= DAYS_BEFORE_DISPLAYING_SUPPORT_EXPIRY_WARNING;
  }

  /**
   * Should the license expiry time period box be displayed?
   *
   * @return True to display it, false to hide it.
   */
  public boolean displayLicenseExpiryDate() {
    Date expiryDate = getCachedLicense().getExpiryDate();
    // All four conditions must hold, including being over the free user limit; with 10 days left
    // but under that limit nothing shows.
    return expiryDate != null
        && !getCachedLicense().isSubscriptionMode()
        && getCachedLicense().getDaysRemaining() <= DAYS_BEFORE_DISPLAYING_LICENSE_EXPIRY_WARNING
        && LicenseUtils.isOverFreeUserLimit(getCachedLicense());
  }

  public boolean displayPromotionExpiryDate() {
    EntitlementsSummary summary = getSubscriptionsStateManager().getState();
    return summary.getNextDaysRemainingForPromotion()
        <= DAYS_BEFORE_DISPLAYING_SUPPORT_EXPIRY_WARNING;
  }

  /**
   * Redirect the user to the registration page.
   *
   * @param cycle Request cycle object.
   */
  public void toRegistrationPage(IRequestCycle cycle) {
    ((Registration) cycle.getPage("Registration")).showRegistrationPage();
  }

  public boolean isShowCustomDashboardGadget() {
    return CustomContent.hasDashboardCustomHtml();
  }

  public String getCustomDashboardWidgetContent() {
    File customHtmlFile = CustomContent.getDashboardCustomHtml();

    try {
      // Read with the platform default charset and sanitized before it is returned. A read failure
      // leaves the gadget empty rather than failing the page.
      String rawContent = Files.asCharSource(customHtmlFile, Charset.defaultCharset()).read();
      return WebUtils.sanitizeHtmlContent(rawContent);
    } catch (IOException ioe) {
      logger.error("Error reading custom dashboard file content: {}", ioe.getMessage(), ioe);
      return "";
    }
  }

  public boolean showGracePeriodCountdown() {
    // The countdown shows only while the grace period is still running and the license is not in
    // subscription mode.
    return hasDevicesExceededLicenseLimit()
        && !isGracePeriodDevicesExpired()
        && !getCachedLicense().isSubscriptionMode();
  }

  public String getCo2Label() {
    String rawLabel = getMessage("environmental-impact.co2");
    return WebUtils.sanitizeHtmlContent(rawLabel);
  }

}

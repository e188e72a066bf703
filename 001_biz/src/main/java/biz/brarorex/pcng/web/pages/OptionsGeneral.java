/*
 * Backs the administrator's general options page: it loads many configuration values into one
 * string-keyed options map, lets the form edit them, and writes them back on save. pageBeginRender
 * builds the map only while the page property is null, so edits survive re-renders until a reset
 * or web cashier action clears it. saveOptions walks a fixed sequence of early-return checks, then
 * writes to the config manager, the archive managers and the UI customizer services. Custom
 * navigation links are added and deleted by their own listeners, which rewrite a single serialized
 * list joined with "||". The release, currency position and client auth choices live in separate
 * page properties, not in the map.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.ChargeRateValidator;
import biz.brarorex.pcng.component.web.UserUiStyle;
import biz.brarorex.pcng.domain.AccountSecurityAppliesToEnum;
import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.service.AdminUiCustomizer;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ClientUiCustomizer;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ForgotLoginDetailsUICustomizer;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.HomePageUICustomizer;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LoginUICustomizer;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReportUiCustomizer;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.jarrah.JarrahPrintRoomRegistration;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.ImageSelect;
import biz.brarorex.pcng.web.components.UserBorder;
import biz.brarorex.pcng.web.util.GroupSelectionModel;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.NamedBooleanPropertySelectionModel;
import biz.brarorex.pcng.web.util.SystemLocalePropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.papercut.server.lang.ext.device.ExtDeviceUIThemeEnum;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.request.IUploadFile;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The abstract getters and setters below are left for the page framework to supply as page
 * properties; the concrete fields hold injected services and uploaded files.
 */
public abstract class OptionsGeneral extends OptionsPage implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(OptionsGeneral.class);

  /**
   * Used by getRefreshUrl to build a link back to this same page.
   */
  public static final String PAGE_NAME = OptionsGeneral.class.getSimpleName();
  /**
   * Shared map keys, so createOptionsMap and saveOptions read and write the same entries.
   */
  private static final String OPTION_CLIENT_REQUIRE_PIN = "clientRequirePin";
  private static final String CLIENT_USE_UNIFIED_AUTH = "clientUseUnifiedAuth";
  private static final String UNIFIED_AUTH_GLOBAL_ENABLED = "unifiedAuthGlobalEnabled";

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract ArchiveManager getArchiveManager();

  public abstract AuthenticationManager getAuthenticationManager();

  public abstract LicenseManager getLicenseManager();

  public abstract PrinterManager getPrinterManager();

  public abstract SystemDefaultLocaleManager getSystemDefaultLocaleManager();

  public abstract UserCoordinator getUserCoordinator();

  public abstract UserManager getUserManager();

  public abstract GroupManager getGroupManager();

  public abstract String getSubmitTag();

  /**
   * Null means the options have not been loaded yet, or were cleared by a reset or web cashier
   * action. pageBeginRender then rebuilds the map, and saveOptions sends the user to the login
   * page instead of saving.
   */
  @Nullable
  public abstract Map<String, Object> getOptions();

  public abstract void setOptions(@Nullable Map<String, Object> options);

  /**
   * Shows if the user can only view, release their own jobs or all jobs
   */
  public abstract UserReleaseEnum getUserReleaseOption();

  public abstract void setUserReleaseOption(UserReleaseEnum userReleaseOption);

  public abstract CustomCurrencySignDisplayOptionEnum getCustomCurrencySignDisplayOption();

  public abstract void setCustomCurrencySignDisplayOption(
      CustomCurrencySignDisplayOptionEnum customCurrencySignDisplayOption);

  /**
   * This holds the markup text outlining our policy.
   */
  public abstract String getRefundRequestPolicy();

  public abstract void setRefundRequestPolicy(String refundRequestPolicy);

  /**
   * Set to true by addUserWebCustomNavLink when its own validation records an error.
   */
  public abstract boolean isUserWebCustomNavLinkFormErrored();

  public abstract void setUserWebCustomNavLinkFormErrored(boolean userWebCustomNavLinkFormErrored);

  public abstract String getUserWebCustomNavLinkLabel();

  public abstract void setUserWebCustomNavLinkLabel(String userWebCustomNavLinkLabel);

  public abstract String getUserWebCustomNavLinkURL();

  public abstract void setUserWebCustomNavLinkURL(String userWebCustomNavLinkURL);

  public abstract String getUserWebCustomNavLinkTarget();

  public abstract void setUserWebCustomNavLinkTarget(String userWebCustomNavLinkTarget);

  public abstract ClientAuthMethodEnum getClientAuthMethod();

  public abstract void setClientAuthMethod(ClientAuthMethodEnum clientAuthMethod);

  /**
   * The three navigation access properties are refilled from config on every render by
   * populateJarrahNavUsersGroupSelection, and saveOptions reads them back.
   */
  public abstract boolean isUserAccessToProjectJarrahEnabled();

  public abstract void setUserAccessToProjectJarrahEnabled(boolean userAccessToProjectJarrahEnabled);

  public abstract boolean isJarrahNavLimitedToUserGroups();

  public abstract void setJarrahNavLimitedToUserGroups(boolean jarrahNavLimitedToUserGroups);

  public abstract List<String> getJarrahNavSelectedUserGroups();

  public abstract void setJarrahNavSelectedUserGroups(List<String> jarrahNavSelectedUserGroups);

  /**
   * One instance lives as long as the page. It caches a row count between calls, as described on
   * the inner class.
   */
  private final IBasicTableModel _customNavLinksTableModel = new CustomNavLinksTableModel();

  private ChargeRateValidator chargeRateValidator;
  private AdminUiCustomizer adminUiCustomizer;
  private LoginUICustomizer loginUiCustomizer;
  private ForgotLoginDetailsUICustomizer forgotUICustomizer;
  private ClientUiCustomizer clientUiCustomizer;
  private UserUiStyle userUiStyle;
  private ReportUiCustomizer reportUiCustomizer;

  /**
   * Files bound from the form's upload fields. saveOptions and its helpers check getSize() and
   * treat a size of 0 as "nothing uploaded".
   */
  private IUploadFile customAdminLogoFile;
  /**
   * Refreshed on every render from the stored admin logo layout; saveOptions turns its id back
   * into a layout with valueOf.
   */
  private ImageSelect.Option adminLogoLayoutOption;

  private IUploadFile customLoginLogoFile;
  private IUploadFile customLoginBackgroundFile;
  private IUploadFile customClientLogoFile;
  private IUploadFile customUserLogoFile;

  /**
   * Set while the options map is built; applyLoginCustomization uses it to choose between a color
   * and an image background.
   */
  private HomePageUICustomizer.LoginBackgroundSelectionEnum loginBackgroundSelection;
  /**
   * Loaded from the user UI style on every render and passed back on save after blank values are
   * reduced to null.
   */
  private String userHeaderBackgroundColor;

  private IUploadFile customReportLogoFile;
  private JarrahPrintRoomRegistration jarrahPrintRoomRegistration;

  private ScanArchiveManager scanArchiveManager;

  public IUploadFile getCustomAdminLogoFile() {
    return customAdminLogoFile;
  }

  public void setCustomAdminLogoFile(final IUploadFile customAdminLogoFile) {
    this.customAdminLogoFile = customAdminLogoFile;
  }

  public ImageSelect.Option getAdminLogoLayoutOption() {
    return adminLogoLayoutOption;
  }

  public void setAdminLogoLayoutOption(final ImageSelect.Option adminLogoLayoutOption) {
    this.adminLogoLayoutOption = adminLogoLayoutOption;
  }

  @Autowired
  public void setChargeRateValidator(final ChargeRateValidator chargeRateValidator) {
    this.chargeRateValidator = chargeRateValidator;
  }

  @Autowired
  public void setAdminUiCustomizer(final AdminUiCustomizer adminUiCustomizer) {
    this.adminUiCustomizer = adminUiCustomizer;
  }

  @Autowired
  public void setLoginUiCustomizer(final LoginUICustomizer loginUiCustomizer) {
    this.loginUiCustomizer = loginUiCustomizer;
  }

  @Autowired
  public void setForgotLoginDetailsUICustomizer(final ForgotLoginDetailsUICustomizer customizer) {
    this.forgotUICustomizer = customizer;
  }

  @Autowired
  public void setReportUiCustomizer(ReportUiCustomizer reportUiCustomizer) {
    this.reportUiCustomizer = reportUiCustomizer;
  }

  @Autowired
  public void setClientUiCustomizer(ClientUiCustomizer clientUiCustomizer) {
    this.clientUiCustomizer = clientUiCustomizer;
  }

  @Autowired
  public void setScanArchiveManager(ScanArchiveManager scanArchiveManager) {
    this.scanArchiveManager = scanArchiveManager;
  }

  public ScanArchiveManager getScanArchiveManager() {
    return scanArchiveManager;
  }

  @Autowired
  public void setJarrahPrintRoomRegistration(JarrahPrintRoomRegistration jarrahPrintRoomRegistration) {
    this.jarrahPrintRoomRegistration = jarrahPrintRoomRegistration;
  }

  public IUploadFile getCustomLoginLogoFile() {
    return customLoginLogoFile;
  }

  public void setCustomLoginLogoFile(final IUploadFile customLoginLogoFile) {
    this.customLoginLogoFile = customLoginLogoFile;
  }

  public IUploadFile getCustomLoginBackgroundFile() {
    return customLoginBackgroundFile;
  }

  public void setCustomLoginBackgroundFile(final IUploadFile customLoginBackgroundFile) {
    this.customLoginBackgroundFile = customLoginBackgroundFile;
  }

  public HomePageUICustomizer.LoginBackgroundSelectionEnum getLoginBackgroundSelection() {
    return loginBackgroundSelection;
  }

  public void setLoginBackgroundSelection(HomePageUICustomizer.LoginBackgroundSelectionEnum loginBackgroundSelection) {
    this.loginBackgroundSelection = loginBackgroundSelection;
  }

  public IUploadFile getCustomReportLogoFile() {
    return customReportLogoFile;
  }

  public void setCustomReportLogoFile(IUploadFile customReportLogoFile) {
    this.customReportLogoFile = customReportLogoFile;
  }

  public IUploadFile getCustomClientLogoFile() {
    return customClientLogoFile;
  }

  public void setCustomClientLogoFile(IUploadFile customClientLogoFile) {
    this.customClientLogoFile = customClientLogoFile;
  }

  /**
   * Rebuilt on every call from all groups, with labels in the page's locale.
   */
  public IPropertySelectionModel getGroupSelectionModel() {
    return new GroupSelectionModel(getGroupManager().getAllGroups(), getPage().getLocale())
        .toValueAndLabelSelectionModel();
  }

  // @formatter:off
  public IPropertySelectionModel getJarrahNavUserGroupsAccessScopeModel() {
    // Offers the two labelled choices, all users or selected groups only, as a boolean selection.
    return new NamedBooleanPropertySelectionModel(
        getMessage("jarrah-nav-users-scope-all"),
        getMessage("jarrah-nav-users-scope-groups"));
  }
  // @formatter:on

  public boolean isShowJarrahUserLimitSection() {
    // The group limit section is shown only when the registration reports at least one navigation
    // entry.
    return !jarrahPrintRoomRegistration.getJarrahNavList().isEmpty();
  }

  @Override
  public void pageBeginRender(final PageEvent event) {
    if (getOptions() == null) {
      final Map<String, Object> options = createOptionsMap();
      setOptions(options);
    }
    adminLogoLayoutOption = adminLogoLayoutToOption(adminUiCustomizer.getAdminLogoLayout());

    // Custom User UI Customization
    setUserUiCustomizationFields();
    populateJarrahNavUsersGroupSelection();
  }

  private void setUserUiCustomizationFields() {
    // getHeaderBackgroundColor is an Optional; with no stored color the property becomes null.
    setUserHeaderBackgroundColor(userUiStyle.getCustomizationConfig().getHeaderBackgroundColor().orElse(null));

    final Map<String, Object> options = getOptions();
    // The map is normally present here because pageBeginRender has just set it; the check keeps
    // the helper from failing if it is called on its own.
    if (options != null) {
      // Falls back to the bundled header logo path when no custom logo is configured. The entry is
      // rewritten on each render even though the rest of the map is cached.
      options.put("userLogoSrc",
          userUiStyle.getCustomizationConfig().getLogoSrc().orElse("/images/user/header-logo3.png"));
    }
  }

  // Fields are stored as Object Fields.
  @VisibleForTesting
  Map<String, Object> createOptionsMap() {

    final Map<String, Object> options = new HashMap<String, Object>();

    final ConfigManager cm = getConfigManager();

    options.put("enableRates", cm.getBoolean("user.rates.enable"));
    options.put("enableEnvironmentalImpact", cm.getBoolean("user.environmental-impact.enable"));
    options.put("enableBalanceInfo", cm.getBoolean("user.balance-info.enable"));
    options.put("showMultiBalances", cm.getBoolean("user.show-multiple-balances"));
    options.put("enableTransfers", cm.getBoolean("user.transfers.enable"));
    options.put("enableTransferComments", cm.getBoolean("user.transfers.enable-comments"));
    options.put("enableTransfersLimitGroup", cm.getBoolean("user.transfers.enable-limit-group"));
    options.put("transfersLimitGroup", cm.getString("user.transfers.limit-group"));
    options.put("enableTopUpCards", cm.getBoolean("topup-cards.enable"));
    options.put("enableMobileRelease", cm.getBoolean("mobile-release.enable"));
    options.put("enableUserRSJobs", cm.getBoolean("user.release-station.enable"));
    options.put("enableSharedAccounts", cm.getBoolean("user.shared-accounts.enable"));

    // Refund requests
    options.put("enableRefundRequests", cm.getBoolean("user.refund-requests.enable"));
    options.put("enableRefundRequestsReason", cm.getBoolean("user.refund-requests.enable-reason"));
    options.put("refundRequestsReasonRequired", cm.getBoolean("user.refund-requests.reason-required"));
    // The refund policy is kept in its own page property, not in the map. A blank stored policy is
    // replaced by the localized default, and that default is saved straight away.
    String refundPolicyMsg = cm.getString("user.refund-request.policy");
    if (StringUtils.isBlank(refundPolicyMsg)) {
      // was never set before - set the default now.
      refundPolicyMsg = getMessage("refund-request-policy-msg");
      cm.setString("user.refund-request.policy", refundPolicyMsg);
    }
    setRefundRequestPolicy(refundPolicyMsg);

    // refund action email notification
    options.put("enableRefundActionEmail", cm.getBoolean("notify.refund-requests.action.user.enable"));
    // The subject is a plain string while the three bodies use long-string storage; the helper
    // chosen for each must match the setter saveOptions uses for the same key.
    addStringOption(options, "refundActionEmailSubject", "notify.refund-requests.action.user.subject",
        "refund-action-email-subject-default");
    addLongStringOption(options, "refundActionEmailBody", "notify.refund-requests.action.user.body",
        "refund-action-email-body-default");
    addLongStringOption(options, "refundActionEmailApproved", "notify.refund-requests.action.user.approved",
        "refund-action-email-approved-default");
    addLongStringOption(options, "refundActionEmailDenied", "notify.refund-requests.action.user.denied",
        "refund-action-email-denied-default");

    // Refunds
    options.put("enableUserRefunds", cm.getBoolean("user.refunds.enable"));
    options.put("userRefundLimitGroup", cm.getString("user.refunds.limit-group"));

    // Turns two stored flags into one three-way choice, with "any" taking precedence. For example,
    // can-release false and can-release-any true gives USER_RELEASE_ANY; false and false gives
    // USER_RELEASE_VIEW.
    boolean userCanRelease = cm.getBoolean("user.release-station.can-release");
    boolean userCanReleaseAny = cm.getBoolean("user.release-station.can-release-any");

    if (userCanReleaseAny) {
      setUserReleaseOption(UserReleaseEnum.USER_RELEASE_ANY);
    } else if (userCanRelease) {
      setUserReleaseOption(UserReleaseEnum.USER_RELEASE_OWN);
    } else {
      setUserReleaseOption(UserReleaseEnum.USER_RELEASE_VIEW);
    }

    options.put("enableUserRSJobsLimitGroup", cm.getBoolean("user.release-station.enable-limit-group"));
    options.put("userRSJobsLimitGroup", cm.getString("user.release-station.limit-group"));
    options.put("userStartPageOverride", cm.getString("auth.web-login.start-page-override.user"));
    options.put("enableUserReleaseAll", cm.getBoolean("user.release-station.can-release-all"));
    options.put("enableChangeCardPin", cm.getBoolean("user.can-change-card-pin"));
    options.put("enableChangeCardID", cm.getBoolean("user.can-change-card-id"));
    options.put("enableViewCardID", cm.getBoolean("user.can-view-card-id"));
    // Both card number type options default to "PRIMARY" when unset, which matches one of the two
    // values in getCardNumberTypeModel.
    options.put("cardNumberViewType", cm.getString("user.can-view-card-id-type", "PRIMARY"));
    options.put("cardNumberType", cm.getString("user.can-change-card-id-type", "PRIMARY"));
    options.put("onlyAutoGenerateCardID", cm.getBoolean("user.can-only-auto-generate-card-id"));
    options.put("autoGeneratecardIDLength", cm.getInteger("user.auto-generate-card-id.length"));

    options.put("enableUserWebCustomNavLinks", cm.getBoolean("user.web.custom-links.enabled"));

    // If the manager has no default locale, the JVM default is used instead, and either way it
    // passes through fixRegionlessLocale before going into the map.
    final Locale locale = getSystemDefaultLocaleManager().getDefaultLocale();
    options.put("systemDefaultLocale", LocaleUtils.fixRegionlessLocale(locale != null ? locale : Locale.getDefault()));

    options.put("enableArchiving", getArchiveManager().isArchivingEnabled());
    options.put("archivePath", getArchiveManager().getArchiveBasePath());
    options.put("archiveMinFreeSpaceMb", getArchiveManager().getArchiveMinFreeSpaceMb());
    options.put("archiveKeepFilesForDays", getArchiveManager().getArchiveKeepFilesForDays());
    options.put("enableScanArchiving", getScanArchiveManager().isArchivingEnabled());
    options.put("scanArchivePath", getScanArchiveManager().getArchiveBasePath());
    options.put("scanArchiveMinFreeSpaceMb", getScanArchiveManager().getArchiveMinFreeSpaceMb());
    options.put("scanArchiveKeepFilesForDays", getScanArchiveManager().getArchiveKeepFilesForDays());

    options.put("enableEncryption", cm.getBoolean("encryption.enabled"));

    // The custom-sign checkbox is derived rather than stored: it is ticked only when a non-blank
    // custom sign exists.
    options.put("displayCurrencySign", cm.getBoolean("display.show-currency-sign"));
    String customCurrencySign = cm.getString("display.custom-currency-sign");
    if (StringUtils.isBlank(customCurrencySign)) {
      options.put("displayCustomCurrencySign", false);
    } else {
      options.put("displayCustomCurrencySign", true);
    }

    // Stored signs keep spaces as underscores; this turns them back for display. A stored "kr_"
    // shows as "kr ", and saveOptions applies the reverse replacement.
    customCurrencySign = customCurrencySign.replace("_", " ");
    options.put("customCurrencySign", customCurrencySign);

    boolean displayCustomCurrencySignAtStart = cm.getBoolean("display.custom-currency-sign-start");
    if (displayCustomCurrencySignAtStart) {
      setCustomCurrencySignDisplayOption(CustomCurrencySignDisplayOptionEnum.DISPLAY_START);
    } else {
      setCustomCurrencySignDisplayOption(CustomCurrencySignDisplayOptionEnum.DISPLAY_END);
    }

    options.put("userCardNumberVisible", cm.getBoolean("user.card-id-is-visible"));

    options.put("enableCustomPrinterFields", cm.getBoolean("printer.custom-fields.enable"));

    options.put("customPrinterFieldName1", cm.getString("printer.custom-field-name.1"));
    options.put("customPrinterFieldName2", cm.getString("printer.custom-field-name.2"));
    options.put("customPrinterFieldName3", cm.getString("printer.custom-field-name.3"));
    options.put("customPrinterFieldName4", cm.getString("printer.custom-field-name.4"));
    options.put("customPrinterFieldName5", cm.getString("printer.custom-field-name.5"));
    options.put("customPrinterFieldName6", cm.getString("printer.custom-field-name.6"));

    // A stored theme name that getEnum does not recognise, including an empty one, falls back to
    // MODERN. saveOptions applies the same fallback.
    ExtDeviceUIThemeEnum extDeviceUiTheme = ExtDeviceUIThemeEnum.getEnum(cm.getString("ext-device.ui.theme"));
    if (extDeviceUiTheme == null) {
      extDeviceUiTheme = ExtDeviceUIThemeEnum.MODERN;
    }
    options.put("extDeviceUiTheme", extDeviceUiTheme);

    options.put("recordsPerPage", cm.getInteger("display.records-per-page"));
    options.put("globalOverdraft", cm.getDouble("account.global-overdraft"));
    options.put("accountPinVisible", cm.getBoolean("account.pin-is-visible"));
    // getEnum may give null for an unrecognised stored name; saveOptions replaces a null with
    // LIST.
    options.put("accountSecurityAppliesTo", AccountSecurityAppliesToEnum.getEnum(cm.getString("account.security.applies-to")));
    options.put("recentAccountShowCount", cm.getInteger("user.shared-accounts.recent-accounts-to-list-first"));
    options.put("releaseStationManager", cm.getString("release-station.managers"));
    options.put("allowedReleaseStationAddresses", cm.getString("auth.release-station.allowed-addresses"));
    options.put("releaseTimeout", cm.getInteger("release-station.job-expiry-mins"));
    options.put("releaseAutoRefreshSecs", cm.getInteger("release-station.auto-refresh-secs"));
    options.put("clientPopupIfUnauthenticated", cm.getBoolean("client.config.auth.popup-on-startup-if-unauthenticated"));
    options.put("clientPopupTimeout", cm.getInteger("client.print-job-timeout-mins"));

    // Custom Client UI Customization
    final String customClientLinkURL = cm.getString("client.config.link-url");
    final String customClientLinkText = cm.getString("client.config.link-text");
    // The "change link" checkbox is ticked when either the URL or the text is set. saveOptions
    // only shows the link when both are set.
    if (StringUtils.isBlank(customClientLinkURL) && StringUtils.isBlank(customClientLinkText)) {
      options.put("changeClientURL", false);
    } else {
      options.put("changeClientURL", true);
    }
    options.put("clientLinkURL", customClientLinkURL);
    options.put("clientLinkText", customClientLinkText);

    // The charge rates checkbox is derived: it is on exactly when the stored rate string is
    // non-blank.
    options.put("chargeRates", cm.getLongString("print.charge-rates", ""));
    options.put("enableChargeRates", StringUtils.isNotBlank((String) options.get("chargeRates")));

    // An unset value reads as true; saveShowClientUnreachableWarning stores that state as
    // "DEFAULT".
    options.put("showClientUnreachableWarning", cm.getBooleanWithDefault("client.show-unreachable-warning", true));
    // Stored inverted. The form asks whether to omit names, while config records whether to store
    // them, so a stored false shows as a ticked box.
    options.put("logOmitDocNames", !cm.getBoolean("logging.print-log.store-document-name"));
    options.put("logReassignUser", cm.getBoolean("logging.reassign-user-when-job-complete"));
    options.put("logReassignUserName", cm.getString("logging.reassign-user-when-job-complete.username"));

    options.put("webCashierEnabled", cm.getBoolean("web-cashier.enable"));

    // Overriding number of decimal for currency usage in the entire app
    int creditDecimals = cm.getInteger("display.credit-decimals");
    int costSettingDecimals = cm.getInteger("display.cost-setting-decimals");
    boolean overrideDefaultDecimals = creditDecimals >= 0 || costSettingDecimals >= 0;

    if (creditDecimals < 0) {
      creditDecimals = 2;
    }

    if (costSettingDecimals < 0) {
      costSettingDecimals = 2;
    }

    options.put("overrideDefaultDecimals", overrideDefaultDecimals);
    options.put("creditDecimals", creditDecimals);
    options.put("costSettingDecimals", costSettingDecimals);

    // The boolean by-id-number flag maps to one of the two client auth methods; saveOptions writes
    // it back by comparing against ID_PIN.
    boolean authByIdNumber = cm.getBoolean("client.config.auth.by-id-number");
    if (authByIdNumber) {
      setClientAuthMethod(ClientAuthMethodEnum.ID_PIN);
    } else {
      setClientAuthMethod(ClientAuthMethodEnum.USER_PASS);
    }

    // Unified auth reads default to false globally and to true for the client when unset.
    options.put(UNIFIED_AUTH_GLOBAL_ENABLED, cm.getBoolean("auth.unified.enabled", false));
    options.put(CLIENT_USE_UNIFIED_AUTH, cm.getBoolean("client.config.auth.use-unified-auth", true));
    options.put(OPTION_CLIENT_REQUIRE_PIN, cm.getBoolean("client.config.auth.require-pin"));
    options.put("mobile-release.remember-me", cm.getBoolean("mobile-release.remember-me"));

    // The login and forgot-login maps are merged last, so a key they share with entries above
    // would replace the earlier value.
    options.putAll(createLoginCustomizationOptions());

    options.putAll(createForgotLoginDetailsCustomizationOptions());

    // The client logo URI is put here and refreshed again after a save, so the preview shows any
    // uploaded logo.
    options.put("clientLogoUri", clientUiCustomizer.getClientLogoUri());
    options.put("clientBackgroundColor", clientUiCustomizer.getClientBackgroundColor());

    options.put("redactDocumentInformation", cm.getBoolean("redact-document-information.enabled"));
    options.put("redactOlderThanMonths", cm.getInteger("redact-document-information.older-than-months"));

    return options;
  }

  private void populateJarrahNavUsersGroupSelection() {
    // Called on every render, so these properties always reflect stored config and not the
    // previous form post.
    boolean projectJarrahNavEnabled = getConfigManager().getBoolean("user.job-ticketing.enabled");
    setUserAccessToProjectJarrahEnabled(projectJarrahNavEnabled);

    String selectedUserGroups = getConfigManager().getLongString("user.job-ticketing.limit-access-to-groups", "");
    // The "limited to groups" flag is derived: it is on whenever a non-blank group list is stored.
    // saveOptions stores the list joined with tab characters, or an empty string when the limit is
    // off.
    setJarrahNavLimitedToUserGroups(!StringUtils.isBlank(selectedUserGroups));
    setJarrahNavSelectedUserGroups(StringDataUtils.stringToListOfStrings(selectedUserGroups));
  }

  private Map<String, Object> createLoginCustomizationOptions() {
    // Builds the login look-and-feel entries and, as a side effect, sets the login background
    // selection property that applyLoginCustomization later relies on.
    final Map<String, Object> options = new HashMap<>();

    final LoginUICustomizer.CustomLoginFields customLoginFields = loginUiCustomizer.getLoginCustomization();

    setLoginBackgroundSelection(customLoginFields.loginBackgroundSelection);
    options.put("loginBackgroundColor", customLoginFields.loginBackgroundColor);
    options.put("loginButtonColor", customLoginFields.loginButtonColor);
    options.put("loginInstructions", customLoginFields.loginInstructions);
    options.put("loginBackgroundUri", customLoginFields.loginBackgroundImageUri);
    options.put("loginLogoUri", customLoginFields.loginLogoUri);

    // The length limit and the message that reports it both use 1000, so changing one without the
    // other would make the form contradict its own hint.
    options.put("loginInstructionsMaxLength", 1000);

    options.put("loginInstructionsMaxLengthMessage",
        format("look-and-feel-login-instructions-max-length", 1000));

    // The link text is passed through the HTML sanitizer before it reaches the form.
    options.put("forgotLoginDetailsLinkText",
        WebUtils.sanitizeHtmlContent(customLoginFields.forgotLoginDetailsLinkText));

    options.put("showingForgotLoginDetailsLink", customLoginFields.showingForgotLoginDetailsLink);
    return options;
  }

  public boolean isShowUserWebCustomNavLinksTable() {
    // The link table is shown only when at least one custom link template exists.
    return !WebUtils.getCustomNavLinkTemplates(getConfigManager(), getPage().getRequestCycle()).isEmpty();
  }

  /**
   * Return a Javascript escaped for message to display to the user where no
   * supported preview formats are configured
   */
  public String getNoSupportedPreviewFormatsMessage() {
    // Escaped because the message is placed inside JavaScript, where an unescaped quote would end
    // the string.
    return StringEscapeUtils.escapeJavaScript(getMessage("archiving-supported-preview-formats-none"));
  }

  public boolean isDeviceIntegrationEnabled() {
    return getConfigManager().getBoolean("ext-device.integration-enabled");
  }

  /**
   * Validate the supplied values, store the last custom link template in the
   * config manager or complain about invalid parameters.
   */
  public void addUserWebCustomNavLink(IRequestCycle cycle) {
    logger.debug("Adding new custom nav link. Label: {}, URL: {}, Target: {}", getUserWebCustomNavLinkLabel(), getUserWebCustomNavLinkURL(),
        getUserWebCustomNavLinkTarget());

    // A separate validation delegate, so errors from this small form stay apart from the one
    // saveOptions checks.
    final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegateCustomNav");

    for (final UserBorder.NavLink link : WebUtils.getCustomNavLinkTemplates(getConfigManager(), cycle)) {
      // Labels are compared ignoring case, so "Help" clashes with an existing "help". The loop
      // stops at the first clash, so only one error is recorded.
      if (link.getLinkText().equalsIgnoreCase(getUserWebCustomNavLinkLabel())) {
        delegate.setFormComponent((IFormComponent) getComponent("userWebCustomNavLinkLabel"));
        delegate.record(getMessage("user-web-custom-nav-link.error-label-not-unique"), ValidationConstraint.CONSISTENCY);
        break;
      }
    }

    if (StringUtils.isNotBlank(getUserWebCustomNavLinkURL())
        && (!getUserWebCustomNavLinkURL().startsWith("http://") && !getUserWebCustomNavLinkURL().startsWith("https://"))) {
      delegate.setFormComponent((IFormComponent) getComponent("userWebCustomNavLinkURL"));
      delegate.record(getMessage("user-web-custom-nav-link.error-invalid-url"), ValidationConstraint.CONSISTENCY);
    }

    if (delegate.getHasErrors()) {
      setUserWebCustomNavLinkFormErrored(true);
      return;
    }

    if (!StringUtils.isBlank(getUserWebCustomNavLinkLabel())
        && !StringUtils.isBlank(getUserWebCustomNavLinkURL())
        && !StringUtils.isBlank(getUserWebCustomNavLinkTarget())) {

      // Every "|" is removed from the URL, for example "a|b" becomes "ab"; the stored list uses
      // "||" between entries.
      final UserBorder.NavLink link = UserBorder.NavLink.createURLLink(getUserWebCustomNavLinkURL().replace("|", ""), getUserWebCustomNavLinkLabel());
      link.setTarget(getUserWebCustomNavLinkTarget());
      // The new link is appended after the existing templates, so the table keeps insertion order.
      final List<UserBorder.NavLink> links = new ArrayList<>(WebUtils.getCustomNavLinkTemplates(getConfigManager(), cycle));
      links.add(link);
      // Each link is serialized and the results are joined with "||" into one long-string config
      // value.
      final String linksStr = links.stream().map(UserBorder.NavLink::toSerializableString).collect(Collectors.joining("||"));
      // Adding a link also turns the feature on. The map entry is updated too; otherwise the next
      // saveOptions would write the stale false from the map back to config.
      getConfigManager().setLongString("user.web.custom-links", linksStr);
      getConfigManager().setBoolean("user.web.custom-links.enabled", true);
      final Map<String, Object> options = getOptions();
      if (options != null) {
        options.put("enableUserWebCustomNavLinks", Boolean.TRUE);
      }
      this.addStatusMessage(this.getMessage("save-success"));

      // Print log messages with command name, user name
      getApplicationLogManager().logInfo(this.getClass(), "OptionsGeneral.added-user-web-custom-nav-link",
          new String[] { getPaperCutVisit().getUserName(), getUserWebCustomNavLinkLabel(), getUserWebCustomNavLinkURL() });

      // clear the fields now for the next entry
      setUserWebCustomNavLinkLabel("");
      // The input fields are cleared only after a successful add, so a rejected entry stays in the
      // form for correction.
      setUserWebCustomNavLinkURL("");
      setUserWebCustomNavLinkTarget("");
    }

  }

  /**
   * The label to delete comes from the first service parameter. Only the first link whose text
   * matches, ignoring case, is removed, and the list is rewritten even when nothing matched.
   */
  public void deleteCustomNavLink(final IRequestCycle cycle) {
    final String label = (String) cycle.getServiceParameters()[0];
    final List<UserBorder.NavLink> links = WebUtils.getCustomNavLinkTemplates(getConfigManager(), cycle);
    for (final Iterator<UserBorder.NavLink> linkIterator = links.iterator(); linkIterator.hasNext();) {
      final UserBorder.NavLink navLink = linkIterator.next();
      if (navLink.getLinkText().equalsIgnoreCase(label)) {
        linkIterator.remove();
        break;
      }
    }
    final String linksStr = links.stream().map(UserBorder.NavLink::toSerializableString).collect(Collectors.joining("||"));
    getConfigManager().setLongString("user.web.custom-links", linksStr);
    // When the last link is removed, the feature is switched off in both config and the options
    // map, so a later save does not turn it back on.
    if (links.isEmpty()) {
      // wiped out the link set: automatically disable any further processing.
      getConfigManager().setBoolean("user.web.custom-links.enabled", false);
      final Map<String, Object> options = getOptions();
      if (options != null) {
        options.put("enableUserWebCustomNavLinks", Boolean.FALSE);
      }
    }
  }

  public IBasicTableModel getCustomNavLinksTableModel() {
    return _customNavLinksTableModel;
  }

  /**
   * Each row is a three-element array of label, URL and target. The paging and sort arguments are
   * ignored, so every link is returned at once.
   */
  private class CustomNavLinksTableModel implements IBasicTableModel {
    /**
     * -1 means "not counted yet"; getRowCount fills it on demand.
     */
    private int _itemCount = -1;

    @Override
    public int getRowCount() {
      if (_itemCount < 0) {
        // The count is cached so repeated calls while rendering do not re-read the templates.
        _itemCount = WebUtils.getCustomNavLinkTemplates(getConfigManager(), getPage().getRequestCycle()).size();
      }
      return _itemCount;
    }

    @Override
    public Iterator<String[]> getCurrentPageRows(final int nFirst, final int nPageSize, final ITableColumn objSortColumn, final boolean bSortOrder) {
      final List<UserBorder.NavLink> navLinks = WebUtils.getCustomNavLinkTemplates(getConfigManager(), getPage().getRequestCycle());
      final List<String[]> links = Lists.newArrayListWithCapacity(navLinks.size());
      for (final UserBorder.NavLink navLink : navLinks) {
        links.add(new String[] { navLink.getLinkText(), navLink.getLinkURL(), navLink.getTarget() });
      }
      // The cache is reset after rows are produced, so the next render counts again after an add
      // or delete.
      _itemCount = -1; // re-check next time
      return links.iterator();
    }
  }

  /**
   * Reads a short config string. If it is blank, the localized default message is used and also
   * written to config at once. For example, an empty subject becomes the text of the default
   * message key and is saved before the form is shown.
   */
  private void addStringOption(final Map<String, Object> options, final String optionKey, final String configManagerKey, final String defaultMessageKey) {
    String value = getConfigManager().getString(configManagerKey);
    if (StringUtils.isBlank(value)) {
      // was never set before - set the default now.
      value = getMessage(defaultMessageKey);
      getConfigManager().setString(configManagerKey, value);
    }
    options.put(optionKey, value);
  }

  /**
   * Same as addStringOption for long-string config keys, which are read with an empty-string
   * default.
   */
  private void addLongStringOption(final Map<String, Object> options, final String optionKey, final String configManagerKey, final String defaultMessageKey) {
    String value = getConfigManager().getLongString(configManagerKey, "");
    if (StringUtils.isBlank(value)) {
      // was never set before - set the default now.
      value = getMessage(defaultMessageKey);
      getConfigManager().setLongString(configManagerKey, value);
    }
    options.put(optionKey, value);
  }

  /**
   * The locale choices are labelled in the page's locale.
   */
  public IPropertySelectionModel getLocaleModel() {
    return new SystemLocalePropertySelectionModel(getLocale());
  }

  /**
   * Values and labels are built as parallel lists, so each add pair must stay together. The empty
   * value stands for the default summary page. Print logs are always offered, and other pages only
   * when their feature is enabled, so the list changes with saved config.
   */
  public IPropertySelectionModel getUserStartPageModel() {
    final List<String> values = Lists.newArrayList();
    final List<String> labels = Lists.newArrayList();

    // default
    values.add("");
    labels.add(getMessage("page-summary"));

    if (getConfigManager().getBoolean("user.rates.enable")) {
      values.add("UserRates");
      labels.add(getMessage("page-rates"));
    }

    if (getConfigManager().getBoolean("topup-cards.enable")) {
      values.add("UserTopUpCards");
      labels.add(getMessage("page-redeem-card"));
    }

    if (getConfigManager().getBoolean("user.transfers.enable")) {
      values.add("UserTransfer");
      labels.add(getMessage("page-transfers"));
    }

    values.add("UserPrintLogs");
    labels.add(getMessage("page-print-jobs"));

    if (getConfigManager().getBoolean("user.balance-info.enable")) {
      values.add("UserTransactions");
      labels.add(getMessage("page-user-transactions"));
    }

    if (getConfigManager().getBoolean("user.release-station.enable")) {
      values.add("UserReleaseJobs");
      labels.add(getMessage("page-release"));
    }

    if (getConfigManager().getBoolean("user.web-print.enable")) {
      values.add("UserWebPrint");
      labels.add(getMessage("page-web-print"));
    }

    if (getConfigManager().getBoolean("user.shared-accounts.enable")) {
      values.add("UserSharedAccounts");
      labels.add(getMessage("page-shared-account"));
    }

    // The change-details page is offered when users can change a card PIN or card ID, or when
    // internal users are enabled and can change their password.
    if (getConfigManager().getBoolean("user.can-change-card-pin")
        || getConfigManager().getBoolean("user.can-change-card-id")
        || (getConfigManager().getBoolean("internal-users.enable") && getConfigManager().getBoolean(
            "internal-users.user-can-change-password"))) {
      values.add("UserOptions");
      labels.add(getMessage("page-change-details"));
    }
    return new ValueAndLabelSelectionModel(values, labels);
  }

  /**
   * Checks run in a fixed order and any failure returns early: demo mode, the web cashier submit
   * tags, a missing options map, form validation errors, the SMTP requirement, then archiving,
   * charge rate, limit group and navigation group checks. Some writes happen between these checks,
   * such as the encryption flag and the scan archive settings. A later early return therefore
   * leaves those earlier writes stored.
   */
  public void saveOptions(final IRequestCycle cycle) throws IOException {
    if (isDemoMode()) {
      addWarningMessage("These settings will not be modified in demo mode.");
      return;
    } else if ("web-cashier-enable".equals(getSubmitTag())) {
      enableWebCashierAndGoToSetupPage(cycle);
      return;
    } else if ("web-cashier-disable".equals(getSubmitTag())) {
      disableWebCashier();
      return;
    }

    final String userName = ((Visit) getVisit()).getUserName();

    logger.debug("Saving options by: {}", userName);

    final Map<String, Object> options = getOptions();
    // A null map means the options were never loaded into this page; the user is sent to the login
    // page instead.
    if (options == null) {
      redirectToLoginPage();
      return;
    }

    final ConfigManager cm = getConfigManager();
    final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
    // Only the first recorded error is shown to the user.
    if (delegate.getHasErrors()) {
      // REVIEW We should probably show all errors rather than the first?
      addErrorMessage(delegate.getFirstError().toString());
      return;
    }

    // Refund action emails need an SMTP server. Without one, enabling them is rejected and nothing
    // further is saved.
    boolean smtpConfigured = StringUtils.isNotBlank(cm.getString("notify.smtp.server"));
    if (!smtpConfigured) {
      final Boolean refundActionEmailEnabled = (Boolean) options.get("enableRefundActionEmail");
      if (refundActionEmailEnabled != null && refundActionEmailEnabled) {
        delegate.setFormComponent((IFormComponent) getComponent("enableRefundActionEmail"));
        delegate.record(getMessage("refund-action-email-requires-smtp"), ValidationConstraint.CONSISTENCY);
        addErrorMessage(delegate.getFirstError().toString());
        return;
      }
    }

    // convert options to fields
    final boolean enableRates = (Boolean) options.get("enableRates");
    final boolean enableEnvrionmentalImpact = (Boolean) options.get("enableEnvironmentalImpact");
    final boolean enableBalanceInfo = (Boolean) options.get("enableBalanceInfo");
    final boolean showMultipleBalances = (Boolean) options.get("showMultiBalances");
    final boolean enableTransfers = (Boolean) options.get("enableTransfers");
    final boolean enableTransferComments = (Boolean) options.get("enableTransferComments");
    final boolean enableTransfersLimitGroup = (Boolean) options.get("enableTransfersLimitGroup");
    final String transfersLimitGroup = (String) options.get("transfersLimitGroup");
    final boolean enableTopUpCards = (Boolean) options.get("enableTopUpCards");
    final boolean enableMobileRelease = (Boolean) options.get("enableMobileRelease");
    final boolean enableUserRSJobs = (Boolean) options.get("enableUserRSJobs");
    final boolean enableUserRSJobsLimitGroup = (Boolean) options.get("enableUserRSJobsLimitGroup");
    final String userRSJobsLimitGroup = (String) options.get("userRSJobsLimitGroup");
    final boolean enableSharedAccounts = (Boolean) options.get("enableSharedAccounts");

    final boolean enableRefundRequests = (Boolean) options.get("enableRefundRequests");
    final boolean enableRefundRequestsReason = (Boolean) options.get("enableRefundRequestsReason");
    final boolean refundRequestsReasonRequired = (Boolean) options.get("refundRequestsReasonRequired");

    final boolean enableRefundActionEmail = (Boolean) options.get("enableRefundActionEmail");
    final String refundActionEmailSubject = (String) options.get("refundActionEmailSubject");
    final String refundActionEmailBody = (String) options.get("refundActionEmailBody");
    final String refundActionEmailApproved = (String) options.get("refundActionEmailApproved");
    final String refundActionEmailDenied = (String) options.get("refundActionEmailDenied");

    final Boolean enableUserRefunds = (Boolean) options.get("enableUserRefunds");
    final String userRefundLimitGroup = (String) options.get("userRefundLimitGroup");
    final boolean enableUserWebCustomNavLinks = (Boolean) options.get("enableUserWebCustomNavLinks");

    // Map the selected release option to the release flags.
    boolean canUserReleaseJobs = false;
    boolean canUserReleaseAny = false;

    // Reverses the three-way choice built in createOptionsMap. If the option matches none of the
    // three, both flags stay false.
    if (getUserReleaseOption().equals(UserReleaseEnum.USER_RELEASE_VIEW)) {
      // user can only view jobs here
      canUserReleaseJobs = false;
      canUserReleaseAny = false;
    } else if (getUserReleaseOption().equals(UserReleaseEnum.USER_RELEASE_OWN)) {
      // user can release jobs they own only here
      canUserReleaseJobs = true;
      canUserReleaseAny = false;
    } else if (getUserReleaseOption().equals(UserReleaseEnum.USER_RELEASE_ANY)) {
      // user can release any jobs they own or don't own
      canUserReleaseJobs = true;
      canUserReleaseAny = true;
    }

    final boolean canUserReleaseAll = (Boolean) options.get("enableUserReleaseAll");
    final boolean enableChangeCardPin = (Boolean) options.get("enableChangeCardPin");
    final boolean enableChangeCardID = (Boolean) options.get("enableChangeCardID");
    final boolean enableViewCardID = (Boolean) options.get("enableViewCardID");
    final boolean onlyAutoGenerateCardID = (Boolean) options.get("onlyAutoGenerateCardID");
    final int autoGenerateCardIDLength = (Integer) options.get("autoGeneratecardIDLength");
    final String cardNumberViewType = (String) options.get("cardNumberViewType");
    final String cardIDNumberType = (String) options.get("cardNumberType");
    final boolean enableArchiving = (Boolean) options.get("enableArchiving");
    final String archivePath = (String) options.get("archivePath");

    // An enabled archive needs a path before anything else about archiving is checked.
    if (enableArchiving && StringUtils.isBlank(archivePath)) {
      addErrorMessage(getMessage("archive-path-not-set"));
      return;
    }

    final Integer archiveMinFreeSpaceMb = (Integer) options.get("archiveMinFreeSpaceMb");
    final Integer archiveKeepFilesForDays = (Integer) options.get("archiveKeepFilesForDays");

    final boolean enableEncryption = (Boolean) options.get("enableEncryption");

    // Archiving and encryption cannot both be on. The encryption box is unticked in the map so the
    // re-rendered form shows the conflict resolved one way.
    if (enableArchiving && enableEncryption) {
      addErrorMessage(getMessages().getMessage("encryption-archiving-enabled-error"));
      options.put("enableEncryption", false);
      return;
    }

    // Written before the scan archive, charge rate and limit group checks below, so it is stored
    // even if one of those returns early.
    cm.setBoolean("encryption.enabled", enableEncryption);

    // make sure the archive location looks valid.
    if (enableArchiving) {
      // The first part of the response is the pass/fail flag and the second is the message shown
      // on failure. On failure the archiving box is unticked in the map.
      final Pair<Boolean, String> response = getArchiveManager().validateArchiveLocation();
      if (!response.get0().booleanValue()) {
        addErrorMessage(response.get1());
        options.put("enableArchiving", false);
        return;
      }

      // Check if we're just enabling or enabling for the first time
      if (!getArchiveManager().isArchivingEnabled()) {
        if (!getArchiveManager().getSuggestedPdlTypes().isEmpty()) {
          addWarningMessage(getMessages().getMessage("archiving-initial-warning"));
        }

        // Give the currently logged in user the right to access archived jobs.
        addArchivingAccessRightsForCurrentUser();

        addWarningMessage(getMessages().getMessage("archiving-enable-warning"));
        getApplicationLogManager().logInfo(this.getClass(), "OptionsGeneral.enabled-archiving", new String[] { getPaperCutVisit().getUserName() });
      }
    } else {
      // if we're disabling, log that also.
      if (getArchiveManager().isArchivingEnabled()) {
        getApplicationLogManager().logInfo(this.getClass(), "OptionsGeneral.disabled-archiving", new String[] { getPaperCutVisit().getUserName() });
      }
    }

    // Scan archive
    final boolean enableScanArchiving = (Boolean) options.get("enableScanArchiving");
    final String scanArchivePath = (String) options.get("scanArchivePath");

    // The same path rule as print archiving, checked separately for scan archives.
    if (enableScanArchiving && StringUtils.isBlank(scanArchivePath)) {
      addErrorMessage(getMessage("scan-archive-path-not-set"));
      return;
    }

    // make sure the archive location looks valid.
    if (enableScanArchiving) {
      final Pair<Boolean, String> response = getScanArchiveManager().validateArchiveLocation();
      if (!response.get0().booleanValue()) {
        addErrorMessage(response.get1());
        options.put("enableScanArchiving", false);
        return;
      }

      // Give the currently logged in user the right to access archived jobs.
      addArchivingAccessRightsForCurrentUser();

      // Check if we're just enabling or enabling for the first time
      if (!getScanArchiveManager().isArchivingEnabled()) {
        addWarningMessage(getMessages().getMessage("scan-archiving-enable-warning"));

        getApplicationLogManager().logInfo(this.getClass(), "OptionsGeneral.enabled-scan-archiving", new String[] { getPaperCutVisit().getUserName() });
      }
    } else {
      // if we're disabling, log that also.
      if (getScanArchiveManager().isArchivingEnabled()) {
        getApplicationLogManager().logInfo(this.getClass(), "OptionsGeneral.disabled-scan-archiving", new String[] { getPaperCutVisit().getUserName() });
      }
    }

    final Integer scanArchiveMinFreeSpaceMb = (Integer) options.get("scanArchiveMinFreeSpaceMb");
    final Integer scanArchiveKeepFilesForDays = (Integer) options.get("scanArchiveKeepFilesForDays");

    // Set scan values
    getScanArchiveManager().setArchivingEnabled(enableScanArchiving);
    getScanArchiveManager().setArchiveMinFreeSpaceMb(scanArchiveMinFreeSpaceMb);
    getScanArchiveManager().setArchiveKeepFilesForDays(scanArchiveKeepFilesForDays);

    final boolean displayCurrencySign = (Boolean) options.get("displayCurrencySign");

    // If the custom sign box is unticked, the sign is cleared. A blank sign also unticks the box,
    // so the two always end up consistent in the map.
    if (!((Boolean) options.get("displayCustomCurrencySign"))) {
      options.put("customCurrencySign", "");
    }
    String customCurrencySign = (String) options.get("customCurrencySign");
    if (StringUtils.isBlank(customCurrencySign)) {
      options.put("displayCustomCurrencySign", false);
    }

    final boolean userCardIdVisible = (Boolean) options.get("userCardNumberVisible");
    final boolean clientPopupIfUnauthenticated = (Boolean) options.get("clientPopupIfUnauthenticated");
    final boolean logOmitDocNames = (Boolean) options.get("logOmitDocNames");
    final boolean logReassignUser = (Boolean) options.get("logReassignUser");
    final String logReassignUserName = (String) options.get("logReassignUserName");

    final int recordsPerPage = (Integer) options.get("recordsPerPage");
    final boolean redactUserDetails = (Boolean) options.get("redactDocumentInformation");
    final int redactOlderThanMonths = (Integer) options.get("redactOlderThanMonths");
    final boolean accountPinVisible = (Boolean) options.get("accountPinVisible");

    AccountSecurityAppliesToEnum accountSecurityAppliesTo = (AccountSecurityAppliesToEnum) options.get("accountSecurityAppliesTo");
    if (accountSecurityAppliesTo == null) {
      accountSecurityAppliesTo = AccountSecurityAppliesToEnum.LIST;
    }

    final int sharedAccountRecentCount = (Integer) options.get("recentAccountShowCount");
    String chargeRates = "";

    // Charge rates are validated only when enabled; otherwise an empty string is saved. The
    // checkbox is then re-derived, so ticking it with a blank rate string leaves it off.
    if ((Boolean) options.get("enableChargeRates")) {
      chargeRates = (String) options.get("chargeRates");
      if (!chargeRateValidator.isValidChargeRate(chargeRates)) {
        addErrorMessage(getMessages().getMessage("invalid-cost-adjustment-format2"));
        return;
      }
    }
    options.put("enableChargeRates", StringUtils.isNotBlank(chargeRates));

    // A limit group can only be enabled when a group name is given; the same rule applies to
    // release station jobs.
    if (enableTransfersLimitGroup && StringUtils.isBlank(transfersLimitGroup)) {
      addErrorMessage(getMessage("limit-group-not-set"));
      return;
    }

    if (enableUserRSJobsLimitGroup && StringUtils.isBlank(userRSJobsLimitGroup)) {
      addErrorMessage(getMessage("user-rs-limit-group-not-set"));
      return;
    }

    final boolean userAccessToProjectJarrahEnabled = isUserAccessToProjectJarrahEnabled();
    final boolean jarrahNavLimitedToUserGroups = isJarrahNavLimitedToUserGroups();
    final List<String> jarrahNavSelectedUserGroups = getJarrahNavSelectedUserGroups();

    // When the limit is on, at least one group is required, and the selection is saved joined with
    // tab characters. When the feature or the limit is off, the stored list is cleared and the
    // page property set to null.
    if (userAccessToProjectJarrahEnabled && jarrahNavLimitedToUserGroups) {
      if (jarrahNavSelectedUserGroups.isEmpty()) {
        addErrorMessage(getMessage("jarrah-nav-access-group-not-selected"));
        return;
      }
      cm.setLongString("user.job-ticketing.limit-access-to-groups", StringUtils.join(jarrahNavSelectedUserGroups, "\t"));
    } else {
      // disabled: overwrite any previous selection
      cm.setLongString("user.job-ticketing.limit-access-to-groups", "");
      setJarrahNavSelectedUserGroups(null);
    }

    cm.setBoolean("user.job-ticketing.enabled", userAccessToProjectJarrahEnabled);

    cm.setString("auth.web-login.start-page-override.user", (String) options.get("userStartPageOverride"));
    cm.setBoolean("user.rates.enable", enableRates);
    cm.setBoolean("user.balance-info.enable", enableBalanceInfo);
    cm.setBoolean("user.show-multiple-balances", showMultipleBalances);
    cm.setBoolean("user.environmental-impact.enable", enableEnvrionmentalImpact);
    cm.setBoolean("user.transfers.enable", enableTransfers);
    cm.setBoolean("user.transfers.enable-comments", enableTransferComments);
    cm.setBoolean("user.transfers.enable-limit-group", enableTransfersLimitGroup);
    cm.setString("user.transfers.limit-group", transfersLimitGroup);
    cm.setBoolean("topup-cards.enable", enableTopUpCards);
    cm.setBoolean("mobile-release.enable", enableMobileRelease);
    cm.setBoolean("user.can-change-card-pin", enableChangeCardPin);

    // Reads the stored value before it is overwritten below, so the warning appears only when card
    // ID changes go from off to on.
    if (!cm.getBoolean("user.can-change-card-id") && enableChangeCardID) {
      addWarningMessage(getMessages().getMessage("card-id-enable-warning"));
    }

    cm.setBoolean("user.can-change-card-id", enableChangeCardID);
    if (enableChangeCardID) {
      // Any value other than "SECONDARY", ignoring case, including blank, is stored as "PRIMARY".
      if (StringUtils.isNotBlank(cardIDNumberType) && cardIDNumberType.equalsIgnoreCase("SECONDARY")) {
        cm.setString("user.can-change-card-id-type", "SECONDARY");
      } else {
        cm.setString("user.can-change-card-id-type", "PRIMARY");
      }

      cm.setBoolean("user.can-only-auto-generate-card-id", onlyAutoGenerateCardID);
      // The generated length is saved only when only-auto-generate is on; otherwise the stored
      // length is left unchanged.
      if (onlyAutoGenerateCardID) {
        cm.setInteger("user.auto-generate-card-id.length", autoGenerateCardIDLength);
      }
    }

    // The view type is saved only when viewing is enabled, and is normalized the same way as the
    // change type above.
    if (enableViewCardID) {
      if (StringUtils.isNotBlank(cardNumberViewType) && cardNumberViewType.equalsIgnoreCase("SECONDARY")) {
        cm.setString("user.can-view-card-id-type", "SECONDARY");
      } else {
        cm.setString("user.can-view-card-id-type", "PRIMARY");
      }
    }

    cm.setBoolean("user.can-view-card-id", enableViewCardID);

    cm.setBoolean("user.shared-accounts.enable", enableSharedAccounts);

    cm.setBoolean("user.refund-requests.enable", enableRefundRequests);
    cm.setBoolean("user.refund-requests.enable-reason", enableRefundRequestsReason);
    cm.setBoolean("user.refund-requests.reason-required", refundRequestsReasonRequired);
    // The policy comes from its page property, not the options map.
    cm.setString("user.refund-request.policy", getRefundRequestPolicy());

    cm.setBoolean("notify.refund-requests.action.user.enable", enableRefundActionEmail);
    cm.setString("notify.refund-requests.action.user.subject", refundActionEmailSubject);
    cm.setLongString("notify.refund-requests.action.user.body", refundActionEmailBody);
    cm.setLongString("notify.refund-requests.action.user.approved", refundActionEmailApproved);
    cm.setLongString("notify.refund-requests.action.user.denied", refundActionEmailDenied);

    cm.setBoolean("user.refunds.enable", enableUserRefunds);
    cm.setString("user.refunds.limit-group", userRefundLimitGroup);

    cm.setBoolean("user.web.custom-links.enabled", enableUserWebCustomNavLinks);

    // Compared before the new value is set just below, so the print provider config is flagged
    // only when archiving actually changes.
    if (enableArchiving != getArchiveManager().isArchivingEnabled()) {
      // The archiving setting changed, so flag the print provider config as updated.
      getPrinterManager().setPrintProviderConfigLastUpdated();
    }
    getArchiveManager().setArchivingEnabled(enableArchiving);
    getArchiveManager().setArchiveMinFreeSpaceMb(archiveMinFreeSpaceMb);
    getArchiveManager().setArchiveKeepFilesForDays(archiveKeepFilesForDays);

    cm.setBoolean("display.show-currency-sign", displayCurrencySign);
    // The reverse of the load step: "kr " is stored as "kr_".
    customCurrencySign = customCurrencySign.replace(" ", "_");
    cm.setString("display.custom-currency-sign", customCurrencySign);
    // The start/end choice is stored as one boolean, true only for DISPLAY_START.
    cm.setBoolean("display.custom-currency-sign-start", getCustomCurrencySignDisplayOption().equals(CustomCurrencySignDisplayOptionEnum.DISPLAY_START));

    cm.setBoolean("user.card-id-is-visible", userCardIdVisible);

    // Custom Printer Field Configuration
    cm.setBoolean("printer.custom-fields.enable", (Boolean) options.get("enableCustomPrinterFields"));
    cm.setString("printer.custom-field-name.1", (String) options.get("customPrinterFieldName1"));
    cm.setString("printer.custom-field-name.2", (String) options.get("customPrinterFieldName2"));
    cm.setString("printer.custom-field-name.3", (String) options.get("customPrinterFieldName3"));
    cm.setString("printer.custom-field-name.4", (String) options.get("customPrinterFieldName4"));
    cm.setString("printer.custom-field-name.5", (String) options.get("customPrinterFieldName5"));
    cm.setString("printer.custom-field-name.6", (String) options.get("customPrinterFieldName6"));

    ExtDeviceUIThemeEnum extDeviceUIThemeEnum = (ExtDeviceUIThemeEnum) options.get("extDeviceUiTheme");
    // Same MODERN fallback as the load step, so a missing selection never stores an empty theme.
    if (extDeviceUIThemeEnum == null) {
      extDeviceUIThemeEnum = ExtDeviceUIThemeEnum.MODERN;
    }
    cm.setString("ext-device.ui.theme", extDeviceUIThemeEnum.getName());

    cm.setInteger("display.records-per-page", recordsPerPage);
    cm.setDouble("account.global-overdraft", (Double) options.get("globalOverdraft"));
    cm.setBoolean("account.pin-is-visible", accountPinVisible);
    cm.setString("account.security.applies-to", accountSecurityAppliesTo.getName());

    cm.setInteger("user.shared-accounts.recent-accounts-to-list-first", sharedAccountRecentCount);

    cm.setBoolean("client.config.auth.popup-on-startup-if-unauthenticated", clientPopupIfUnauthenticated);

    // Release station, timeout, charge rate, print logging and redaction settings are saved only
    // when the print module is present; otherwise their stored values stay as they were.
    if (getPaperCutGlobal().hasPrintModule()) {
      cm.setBoolean("user.release-station.enable", enableUserRSJobs);
      cm.setBoolean("user.release-station.can-release", canUserReleaseJobs);

      // Releasing any job requires releasing to be allowed at all, so "any" is forced off here.
      if (!canUserReleaseJobs) {
        // releasing any job requires releasing to be allowed at all
        canUserReleaseAny = false;
      }

      cm.setBoolean("user.release-station.enable-limit-group", enableUserRSJobsLimitGroup);
      cm.setString("user.release-station.limit-group", userRSJobsLimitGroup);
      cm.setBoolean("user.release-station.can-release-any", canUserReleaseAny);
      cm.setBoolean("user.release-station.can-release-all", canUserReleaseAll);
      cm.setString("release-station.managers", (String) options.get("releaseStationManager"));
      cm.setString("auth.release-station.allowed-addresses", (String) options.get("allowedReleaseStationAddresses"));
      // Values under the minimum are raised to it both in config and in the map, so the form shows
      // what was stored. For example, a 3 minute timeout is saved and shown as 5.
      if ((Integer) options.get("releaseTimeout") < 5) {
        cm.setInteger("release-station.job-expiry-mins", 5);
        options.put("releaseTimeout", 5);
      } else {
        cm.setInteger("release-station.job-expiry-mins", (Integer) options.get("releaseTimeout"));
      }

      // Refresh intervals under 15 seconds are raised to 15, the same way as the timeout above.
      if ((Integer) options.get("releaseAutoRefreshSecs") < 15) {
        cm.setInteger("release-station.auto-refresh-secs", 15);
        options.put("releaseAutoRefreshSecs", 15);
      } else {
        cm.setInteger("release-station.auto-refresh-secs", (Integer) options.get("releaseAutoRefreshSecs"));
      }

      // A popup timeout under 2 minutes is raised to 2.
      if ((Integer) options.get("clientPopupTimeout") < 2) {
        cm.setInteger("client.print-job-timeout-mins", 2);
        options.put("clientPopupTimeout", 2);
      } else {
        cm.setInteger("client.print-job-timeout-mins", (Integer) options.get("clientPopupTimeout"));
      }
      cm.setLongString("print.charge-rates", chargeRates);

      saveShowClientUnreachableWarning(options, cm);

      // Stored inverted, the reverse of the load step.
      cm.setBoolean("logging.print-log.store-document-name", !logOmitDocNames);

      cm.setBoolean("logging.reassign-user-when-job-complete", logReassignUser);

      cm.setString("logging.reassign-user-when-job-complete.username", logReassignUserName);
      // With reassignment on, the reassignment user is created if it does not exist yet, and a
      // status message names it.
      if (logReassignUser) {
        ServiceUtils.getAnonymizeJobsUserCreateIfRequired(getConfigManager(), getUserManager(), getUserCoordinator());
        addStatusMessage(format("log-reassign-user-created", logReassignUserName));
      }

      cm.setBoolean("redact-document-information.enabled", redactUserDetails);
      cm.setInteger("redact-document-information.older-than-months", redactOlderThanMonths);
    }

    final Locale l = (Locale) options.get("systemDefaultLocale");
    // Applied outside the print module block, so the system locale is saved for every edition.
    getSystemDefaultLocaleManager().setDefaultLocale(l);

    final boolean overrideDefaultDecimals = (Boolean) options.get("overrideDefaultDecimals");
    int creditDecimals = (Integer) options.get("creditDecimals");
    int costSettingDecimals = (Integer) options.get("costSettingDecimals");
    // Without the override, -1 is stored for both settings to mean "default", and the map is reset
    // to 2 so the form shows the default.
    if (!overrideDefaultDecimals) {
      creditDecimals = -1;
      costSettingDecimals = -1;
      options.put("creditDecimals", 2);
      options.put("costSettingDecimals", 2);
    }
    cm.setInteger("display.credit-decimals", creditDecimals);
    cm.setInteger("display.cost-setting-decimals", costSettingDecimals);

    // Custom Client UI Customization
    if (!(Boolean) options.get("changeClientURL")) {
      options.put("clientLinkText", "");
      options.put("clientLinkURL", "");
    }

    // set the client link as enabled or otherwise based on whether there is text
    // and a URL
    final String customClientLinkText = (String) options.get("clientLinkText");
    final String customClientLinkURL = (String) options.get("clientLinkURL");
    // The link is shown only when both URL and text are non-blank. For example, a URL with a blank
    // text stores show-link false while still storing both fields.
    final boolean customClientShowLink = StringUtils.isNotBlank(customClientLinkURL) && StringUtils.isNotBlank(customClientLinkText);

    if (!customClientShowLink) {
      options.put("changeClientURL", false);
    }

    cm.setBoolean("client.config.show-link", customClientShowLink);
    cm.setString("client.config.link-text", customClientLinkText);
    cm.setString("client.config.link-url", customClientLinkURL);
    // Boolean.TRUE.equals treats a missing or null entry as false.
    cm.setBoolean("client.config.auth.use-unified-auth", Boolean.TRUE.equals(options.get(CLIENT_USE_UNIFIED_AUTH)));

    // Client Authentication options
    boolean authByIdNumber = getClientAuthMethod() == ClientAuthMethodEnum.ID_PIN;
    cm.setBoolean("client.config.auth.by-id-number", authByIdNumber);
    cm.setBoolean("client.config.auth.require-pin", (Boolean) options.get(OPTION_CLIENT_REQUIRE_PIN));

    // MobileRelease remember me.
    cm.setBoolean("mobile-release.remember-me", (Boolean) options.get("mobile-release.remember-me"));

    // The option id is the layout's enum name, set in adminLogoLayoutToOption, so valueOf turns it
    // back into the same layout.
    final AdminUiCustomizer.AdminLogoLayout adminLogoLayout = AdminUiCustomizer.AdminLogoLayout.valueOf(adminLogoLayoutOption.getId());
    // With an upload, logo and layout are saved together; without one, only the layout changes and
    // the current logo is kept.
    if (customAdminLogoFile.getSize() > 0) {
      adminUiCustomizer.customizeAdminLogo(readUpload(customAdminLogoFile), adminLogoLayout);
    } else {
      adminUiCustomizer.customizeAdminLogo(adminLogoLayout);
    }

    // After applying, the URIs are read back from the customizer so the form previews newly
    // uploaded images.
    applyLoginCustomization(options);

    final LoginUICustomizer.CustomLoginFields customLoginFields = loginUiCustomizer.getLoginCustomization();
    options.put("loginBackgroundUri", customLoginFields.loginBackgroundImageUri);
    options.put("loginLogoUri", customLoginFields.loginLogoUri);

    // The instanceof check also skips null. The text is trimmed and cut to 50 characters, so a
    // 60-character text keeps only its first 50.
    if (options.get("forgotLoginDetailsRedirectButtonText") instanceof String) {
      String text = ((String) options.get("forgotLoginDetailsRedirectButtonText")).trim();
      if (text.length() > 50) {
        // truncate to allowed length.
        text = text.substring(0, 50);
      }
      options.put("forgotLoginDetailsRedirectButtonText", text);
    }
    // Apply forgotten login messages customization
    applyForgotLoginDetailsCustomization(options);

    // The report logo is changed only when a file was uploaded; there is no other report setting
    // here.
    if (customReportLogoFile.getSize() > 0) {
      reportUiCustomizer.customizeLogo(readUpload(customReportLogoFile));
    }

    // Apply Custom Client Logo Customization Image.
    final long customClientLogoSize = customClientLogoFile.getSize();
    // A file over 5120 bytes, 5 × 1024, logs a warning with the limit "5" but is still applied.
    if (customClientLogoSize > 0) {
      if (customClientLogoSize > 5120L) {
        getApplicationLogManager().logWarn(this.getClass(), "OptionsGeneral.client-logo-file-size", new String[] { "5" });
      }
      clientUiCustomizer.customizeClientLogo(readUpload(customClientLogoFile));
    }

    // The client background color is applied on every save, and the logo URI is reread for the
    // preview.
    clientUiCustomizer.customizeClientBackgroundColor((String) options.get("clientBackgroundColor"));
    options.put("clientLogoUri", clientUiCustomizer.getClientLogoUri());

    // User UI Customizations
    applyUserUiCustomizations();

    // Print log messages with command name, user name
    getApplicationLogManager().logInfo(this.getClass(), "OptionsGeneral.CHANGE_OPTIONS", new String[] { userName });
    this.addStatusMessage(getMessages().getMessage("save-success"));
  }

  /**
   * A ticked box or a missing entry is stored as the string "DEFAULT", and only an explicit false
   * is stored as a boolean. This matches the load step, which reads an unset value as true.
   */
  private void saveShowClientUnreachableWarning(Map<String, Object> options, ConfigManager cm) {
    Boolean showClientUnreachableWarning = (Boolean) options.get("showClientUnreachableWarning");
    if (showClientUnreachableWarning == null || showClientUnreachableWarning.equals(Boolean.TRUE)) {
      cm.setString("client.show-unreachable-warning", "DEFAULT");
    } else {
      cm.setBoolean("client.show-unreachable-warning", showClientUnreachableWarning);
    }
  }

  /**
   * The background selection property must already be set, since equals is called on it. COLOR
   * saves only the color; any other selection saves an uploaded image, if there is one, and leaves
   * the stored color alone. The logo, button color, instructions and link settings are applied
   * every time.
   */
  private void applyLoginCustomization(Map<String, Object> options) throws IOException {

    if (getLoginBackgroundSelection().equals(HomePageUICustomizer.LoginBackgroundSelectionEnum.COLOR)) {
      loginUiCustomizer.customizeLoginBackgroundColor((String) options.get("loginBackgroundColor"));
    } else {
      final long customLoginBackgroundFileSize = customLoginBackgroundFile.getSize();
      if (customLoginBackgroundFileSize > 0) {
        // 2 × 1024 × 1024 = 2,097,152 bytes. Larger images log a warning with the limit "2" but
        // are still applied.
        final long FILE_SIZE_LIMIT_2MB = 2 * 1024 * 1024;
        if (customLoginBackgroundFileSize > FILE_SIZE_LIMIT_2MB) {
          final String fileSizeLimit = Long.toString(FILE_SIZE_LIMIT_2MB / (1024 * 1024));
          getApplicationLogManager().logWarn(this.getClass(), "OptionsGeneral.background-image-file-size", new String[] { fileSizeLimit });
        }

        loginUiCustomizer.customizeLoginBackgroundImage(readUpload(customLoginBackgroundFile));
      }
    }

    if (customLoginLogoFile.getSize() > 0) {
      loginUiCustomizer.customizeLoginLogo(readUpload(customLoginLogoFile));
    }

    loginUiCustomizer.customizeLoginButtonColor((String) options.get("loginButtonColor"));
    loginUiCustomizer.customizeLoginInstructions((String) options.get("loginInstructions"));
    loginUiCustomizer.customizeForgotLoginDetailsLinkText((String) options.get("forgotLoginDetailsLinkText"));
    loginUiCustomizer.customizeShowingForgotLoginDetailsLink((Boolean) options.get("showingForgotLoginDetailsLink"));
  }

  /**
   * Title and content pass through the HTML sanitizer before reaching the form. The button text
   * does not, and saveOptions trims and shortens it.
   */
  private Map<String, Object> createForgotLoginDetailsCustomizationOptions() {
    final Map<String, Object> options = new HashMap<>();

    final ForgotLoginDetailsUICustomizer.CustomForgotLoginDetailsFields customFields = forgotUICustomizer.getForgotLoginDetailsCustomization();
    options.put("forgotLoginDetailsTitle", WebUtils.sanitizeHtmlContent(customFields.formTitle));
    options.put("forgotLoginDetailsContent", WebUtils.sanitizeHtmlContent(customFields.formContent));
    options.put("forgotLoginDetailsRedirectButtonText", customFields.redirectButtonText);
    options.put("forgotLoginDetailsShowLogo", customFields.showLogo);

    return options;
  }

  /**
   * Called from saveOptions after the button text has been trimmed and cut to 50 characters.
   */
  private void applyForgotLoginDetailsCustomization(Map<String, Object> options) {
    forgotUICustomizer.customizeTitle((String) options.get("forgotLoginDetailsTitle"));
    forgotUICustomizer.customizeContent((String) options.get("forgotLoginDetailsContent"));
    forgotUICustomizer.customizeBackLoginButtonText((String) options.get("forgotLoginDetailsRedirectButtonText"));
    forgotUICustomizer.customizeShowingLogo((Boolean) options.get("forgotLoginDetailsShowLogo"));
  }

  /**
   * Grants the archived-jobs right to the admin user named by the current visit.
   */
  private void addArchivingAccessRightsForCurrentUser() {
    final AuthenticationManager authManager = getAuthenticationManager();
    authManager.addAccessRightToAdminUser(getPaperCutVisit().getUserName(), AccessRight.CanAccessArchivedJobs);
  }

  /**
   * Enables the feature, clears the cached options so the next render reloads them, and redirects
   * to the web cashier setup page.
   */
  private void enableWebCashierAndGoToSetupPage(final IRequestCycle cycle) {
    getConfigManager().setBoolean("web-cashier.enable", true);
    // clear cache
    setOptions(null);
    OptionsWebCashier page = (OptionsWebCashier) cycle.getPage("OptionsWebCashier");
    WebUtils.redirectToPage(page);
  }

  /**
   * Activates the setup page without changing any setting.
   */
  public void webCashierSetup(final IRequestCycle cycle) {
    final OptionsWebCashier page = (OptionsWebCashier) cycle.getPage("OptionsWebCashier");
    page.activate(cycle);
  }

  /**
   * Clearing the options forces a reload, so the form reflects the disabled state on the next
   * render.
   */
  private void disableWebCashier() {
    getConfigManager().setBoolean("web-cashier.enable", false);
    setOptions(null);
    addStatusMessage(getMessage("web-cashier-disabled"));
  }

  public String getPrintTrialMessage() {
    return getModuleTrialMessage(ApplicationModuleEnum.PRINT);
  }

  /**
   * Returns empty when the module is licensed or has no expiry date. Otherwise zero or fewer days
   * remaining gives the expired message, and for example 3 days gives the days-remaining message
   * with 3.
   */
  private String getModuleTrialMessage(final ApplicationModuleEnum module) {

    final LicenseManager.ModuleLicenseStatus status = getLicenseManager().getModuleStatus(module);

    if (status.isLicensed() || status.getExpiryDate() == null) {
      return "";
    }

    final int daysRemaining = status.getDaysRemaining();
    if (daysRemaining <= 0) {
      return getMessage("module-trial-expired");
    }

    return format("module-trial-days-remaining", daysRemaining);
  }

  public void configureNotifications(final IRequestCycle cycle) {
    // Only navigates to the printer global options page; nothing is saved.
    PrinterGlobalOptions.gotoPage(cycle);
  }

  public IPropertySelectionModel getUserReleaseModel() {
    return new LocalizedEnumPropertySelectionModel(UserReleaseEnum.getEnumList(), getLocale());
  }

  public IPropertySelectionModel getCardNumberTypeModel() {
    // These values are the same strings createOptionsMap defaults to and saveOptions stores.
    final String[] values = new String[] { "PRIMARY", "SECONDARY" };
    final String[] labels = new String[] { getMessage("PRIMARY"), getMessage("SECONDARY") };
    return new ValueAndLabelSelectionModel(values, labels);
  }

  public IPropertySelectionModel getAccountSecurityAppliesToModel() {
    return new LocalizedEnumPropertySelectionModel(AccountSecurityAppliesToEnum.getEnumList(), getLocale());
  }

  public IPropertySelectionModel getCustomCurrencySignModel() {
    return new LocalizedEnumPropertySelectionModel(CustomCurrencySignDisplayOptionEnum.getEnumList(), getLocale());
  }

  public boolean isMultipleAccountsEnabled() {
    return getConfigManager().getBoolean("multi-personal-accounts.enable");
  }

  /**
   * Returns true if free space has dropped below a specified minimum size.
   */
  public boolean isDisplayArchivingLowSpaceWarning() {
    // Delegates to the archive manager's check against its configured minimum free space.
    return getArchiveManager().isBelowMinFreeSpace();
  }

  public boolean isDisplayScanArchivingLowSpaceWarning() {
    return getScanArchiveManager().isBelowMinFreeSpace();
  }

  /**
   * Get a Javascript-friendly, cache-busting URL to this page.
   *
   * @param anchor
   *          anchor. Must be without the leading '#'
   */
  public String getRefreshUrl(final String anchor) {
    // The current time in milliseconds makes each URL unique, so a browser cache does not reuse an
    // old page. For example, anchor "archiving" gives
    // "/app?service=page/OptionsGeneral&_=<millis>#archiving".
    return "/app?service=page/" + PAGE_NAME + "&_=" + System.currentTimeMillis() + "#" + anchor;
  }

  @Immutable
  public static class UserReleaseEnum extends LocalizedEnum {

    private static final long serialVersionUID = 8006484180231798641L;

    /**
     * Can only view (and not release)
     */
    public static final UserReleaseEnum USER_RELEASE_VIEW = new UserReleaseEnum("user-release.view");

    /**
     * Can release own jobs only here
     */
    public static final UserReleaseEnum USER_RELEASE_OWN = new UserReleaseEnum("user-release.own");

    /**
     * Can release any jobs owned or not owned here
     */
    public static final UserReleaseEnum USER_RELEASE_ANY = new UserReleaseEnum("user-release.any");

    public UserReleaseEnum(final String name) {
      super(name);
    }

    /**
     * Lists the constants of this class through the LocalizedEnum helper; getUserReleaseModel uses
     * it.
     */
    public static List<UserReleaseEnum> getEnumList() {
      return getEnumList(UserReleaseEnum.class);
    }
  }

  /**
   * Opens the admin rights list in edit mode on that page.
   */
  public void editAdminUsers(IRequestCycle cycle) {
    final AdminRightsList page = (AdminRightsList) cycle.getPage("AdminRightsList");
    page.editAdminList();
  }

  /**
   * The two custom currency sign positions; only DISPLAY_START is checked on save, so any other
   * value is stored as "end".
   */
  public static class CustomCurrencySignDisplayOptionEnum extends LocalizedEnum {

    private static final long serialVersionUID = 8044274206475422725L;

    public static final CustomCurrencySignDisplayOptionEnum DISPLAY_START = new CustomCurrencySignDisplayOptionEnum("start");

    public static final CustomCurrencySignDisplayOptionEnum DISPLAY_END = new CustomCurrencySignDisplayOptionEnum("end");

    public CustomCurrencySignDisplayOptionEnum(final String displayPosition) {
      super(displayPosition);

    }

    public static List<CustomCurrencySignDisplayOptionEnum> getEnumList() {
      return getEnumList(CustomCurrencySignDisplayOptionEnum.class);
    }

  }

  /**
   * Represents the ways for client to authenticate the user
   */
  public static class ClientAuthMethodEnum extends LocalizedEnum {

    private static final long serialVersionUID = -4616401798881684937L;

    /**
     * User name and password/PIN number
     */
    public static final ClientAuthMethodEnum USER_PASS = new ClientAuthMethodEnum("USER_PASS");

    /**
     * ID number and PIN
     */
    public static final ClientAuthMethodEnum ID_PIN = new ClientAuthMethodEnum("ID_PIN");

    public ClientAuthMethodEnum(final String name) {
      super(name);
    }

    public static List<ClientAuthMethodEnum> getEnumList() {
      return getEnumList(ClientAuthMethodEnum.class);
    }
  }

  public IPropertySelectionModel getClientAuthMethodModel() {
    return new LocalizedEnumPropertySelectionModel(ClientAuthMethodEnum.getEnumList(), getLocale());
  }

  // Look and Feel - Admin UI Customization

  public void resetAdminUiCustomization(final IRequestCycle cycle) {
    adminUiCustomizer.resetCustomization();
  }

  public String getAdminLogoUri() {
    // Converts the customizer's current logo URI to a string for the page template.
    return adminUiCustomizer.getAdminLogoUri().toString();
  }

  /**
   * One option per layout value, in declaration order, built with the same mapping used for the
   * current selection.
   */
  public List<ImageSelect.Option> getAdminLogoLayoutOptions() {
    return Arrays.stream(AdminUiCustomizer.AdminLogoLayout.values())
        .map(this::adminLogoLayoutToOption)
        .collect(Collectors.toList());
  }

  /**
   * The id is the enum name, which saveOptions turns back with valueOf. The below-navigation
   * layout has an empty subtitle. A layout outside the two cases throws, and the checked URI error
   * is wrapped in ApplicationException.
   */
  ImageSelect.Option adminLogoLayoutToOption(final AdminUiCustomizer.AdminLogoLayout adminLogoLayout) {

    final URI imageUri;
    final String title;
    final String subtitle;
    try {
      switch (adminLogoLayout) {
        case ABOVE_NAVIGATION:
          imageUri = new URI("/images/admin-logo-layout-above.png");
          title = getMessage("look-and-feel-admin-ui-layout-above-title");
          subtitle = getMessage("look-and-feel-admin-ui-layout-above-subtitle");
          break;
        case BELOW_NAVIGATION:
          imageUri = new URI("/images/admin-logo-layout-below.png");
          title = getMessage("look-and-feel-admin-ui-layout-below-title");
          subtitle = "";
          break;
        default:
          throw new IllegalStateException("Unknown layout: " + adminLogoLayout);
      }
    } catch (URISyntaxException e) {
      throw new ApplicationException(e);
    }

    return new ImageSelect.Option(adminLogoLayout.name(), imageUri, title, subtitle);
  }

  // Look and Feel - Login Customization
  public IPropertySelectionModel getLoginBackgroundSelectionModel() {
    // Offers the login background choices with labels drawn from the page messages.
    return new IMessagesJavaEnumModel<HomePageUICustomizer.LoginBackgroundSelectionEnum>(
        HomePageUICustomizer.LoginBackgroundSelectionEnum.class, this.getMessages());
  }

  public void resetLoginUiCustomization(final IRequestCycle cycle) {
    // Resets the stored login look and feel.
    loginUiCustomizer.resetCustomization();
    // Reloaded from config, so the next Apply does not save the old values again.
    setOptions(null);
  }

  // Look and Feel - Forgot Login Details Customization
  public void resetForgotUICustomization(final IRequestCycle cycle) {
    // Resets the stored forgot-login look and feel.
    forgotUICustomizer.resetCustomization();
    // Reloaded from config, so the next Apply does not save the old values again.
    setOptions(null);
  }

  public void resetClientUiCustomization(final IRequestCycle cycle) {
    // Resets the stored client look and feel.
    clientUiCustomizer.resetCustomization();
    // Reloaded from config, so the next Apply does not save the old values again.
    setOptions(null);
  }

  public String getReportLogoUri() {
    // Converts the report customizer's logo URI to a string for the page template.
    return reportUiCustomizer.getLogoUri().toString();
  }

  // Look and Feel - Reports Logo Customization
  public void resetReportsUiCustomization(final IRequestCycle cycle) {
    // Unlike the login and client resets, the options map is kept, because the report logo is not
    // stored in it.
    reportUiCustomizer.resetCustomizations();
  }

  @Autowired
  public void setUserUiCustomizer(final UserUiStyle userUiStyle) {
    this.userUiStyle = userUiStyle;
  }

  public IUploadFile getCustomUserLogoFile() {
    return customUserLogoFile;
  }

  public void setCustomUserLogoFile(final IUploadFile customUserLogoFile) {
    this.customUserLogoFile = customUserLogoFile;
  }

  public String getUserHeaderBackgroundColor() {
    return userHeaderBackgroundColor;
  }

  public void setUserHeaderBackgroundColor(@Nullable final String userHeaderBackgroundColor) {
    this.userHeaderBackgroundColor = userHeaderBackgroundColor;
  }

  private void applyUserUiCustomizations() throws IOException {
    // A blank or whitespace-only color becomes null before it is passed on. The logo is replaced
    // only when a file was uploaded.
    userUiStyle.customizeBackgroundColor(StringUtils.stripToNull(userHeaderBackgroundColor));
    if (customUserLogoFile.getSize() > 0) {
      userUiStyle.customizeLogo(readUpload(customUserLogoFile));
    }
  }

  private static byte[] readUpload(final IUploadFile file) throws IOException {
    // Reads the whole upload into memory; try-with-resources closes the stream even if reading
    // fails.
    try (InputStream in = file.getStream()) {
      return IOUtils.toByteArray(in);
    }
  }

  public void resetUserUiCustomization(final IRequestCycle cycle) {
    // Only the user UI style is reset; the header color and logo are reread on the next render.
    userUiStyle.resetCustomizations();
  }

  public boolean isAccessibleUiEnabled() {
    // Reads as false when the setting is unset.
    return getConfigManager().getBoolean("user.web.accessible", false);
  }

  public boolean isScanArchivingFeatureEnabled() {
    // Both conditions must hold: the application edition must be MF and the scan archive feature
    // must be enabled.
    return ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.MF
        && getScanArchiveManager().isFeatureEnabled();
  }

  public void loadConfigEditorPage(final IRequestCycle cycle) {
    // Loads the config editor page before handing control to it.
    ConfigEditor page = (ConfigEditor) cycle.getPage(ConfigEditor.class.getSimpleName());
    page.loadPage();
  }

  public String getRefundMessageDesc() {
    // The description message is passed through the HTML sanitizer before it is shown.
    String rawMessage = getMessage("refund-approve-or-deny-message-desc");
    return WebUtils.sanitizeHtmlContent(rawMessage);
  }
}

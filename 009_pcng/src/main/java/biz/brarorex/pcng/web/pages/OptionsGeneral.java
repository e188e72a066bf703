/*
 * Drives the general options admin page through a load, edit and save cycle. pageBeginRender fills
 * one options map from configuration keys and manager calls, but only while no map is held; it
 * also sets the user release, currency sign position and refund policy properties. saveOptions
 * reads the edited map back and runs its checks in order, stopping at the first failure with an
 * error message. Only after every check passes does it write each value to configuration and the
 * managers. Setting the map to null forces the next render to reload it. Separate handlers add and
 * delete custom user navigation links, kept in configuration as newline-joined serialized lines,
 * and read-only getters report web print server and licence trial status.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.AccountSecurityAppliesToEnum;
import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.UserBorder.NavLink;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.MimeTypeUtils;
import biz.brarorex.pcng.web.util.SystemLocalePropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;

/**
 * Abstract because the framework supplies the abstract property accessors. Implementing
 * PageRenderListener makes pageBeginRender run before each render and also before the rewind of a
 * submitted form, which is why that method checks isRewinding.
 */
public abstract class OptionsGeneral extends OptionsPage implements PageRenderListener {

    /**
     * Used only for debug output when a nav link is added, when options are saved and when charge
     * rates fail to parse.
     */
    private static final Log logger = LogFactory.getLog(OptionsGeneral.class);
    /**
     * Name of this page; getRefreshUrl spells the same name inline in its URL.
     */
    public static final String PAGE_NAME = "OptionsGeneral";

    /** Table model for the custom nav links table. */
    private final IBasicTableModel _customNavLinksTableModel = new CustomNavLinksTableModel();

    /**
     * Only users holding the options-section access right may open this page.
     */
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessOptionsSection);
    }

    // ---- properties

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract ArchiveManager getArchiveManager();

    public abstract LicenseManager getLicenseManager();

    public abstract PrinterManager getPrinterManager();

    public abstract SystemManager getSystemManager();

    public abstract WebPrintManager getWebPrintManager();

    public abstract UserManager getUserManager();

    public abstract AuthenticationManager getAuthenticationManager();

    /** Tag of the submit button used, e.g. to enable or disable the web cashier. */
    public abstract String getSubmitTag();

    /**
     * Holds every form value under a string key. It is null until pageBeginRender builds it, and
     * the web cashier handlers set it back to null so the next render reloads from configuration.
     * Values are boxed Boolean, Integer, Double, String, Locale or enum objects, and saveOptions
     * casts each back by the same key.
     */
    @Nullable
    public abstract Map<String, Object> getOptions();

    public abstract void setOptions(@Nullable Map<String, Object> options);

    /**
     * Three-way radio choice that pageBeginRender derives from two release-station permission
     * booleans and that saveOptions turns back into them.
     */
    public abstract UserReleaseEnum getUserReleaseOption();

    public abstract void setUserReleaseOption(UserReleaseEnum userReleaseOption);

    /**
     * Chosen position of the custom currency sign, kept outside the options map and stored as the
     * boolean start flag.
     */
    public abstract CustomCurrencySignDisplayOptionEnum getCustomCurrencySignDisplayOption();

    public abstract void setCustomCurrencySignDisplayOption(CustomCurrencySignDisplayOptionEnum displayOption);

    /**
     * Refund policy text edited on the page. pageBeginRender seeds it and saveOptions writes it
     * back as edited.
     */
    public abstract String getRefundRequestPolicy();

    public abstract void setRefundRequestPolicy(String refundRequestPolicy);

    /**
     * Set when adding a nav link fails validation, so the page can show that form as errored.
     */
    public abstract boolean isUserWebCustomNavLinkFormErrored();

    public abstract void setUserWebCustomNavLinkFormErrored(boolean formErrored);

    /**
     * Label and URL typed into the add-custom-link form; both are cleared after a link is saved.
     */
    public abstract String getUserWebCustomNavLinkLabel();

    public abstract void setUserWebCustomNavLinkLabel(String label);

    public abstract String getUserWebCustomNavLinkURL();

    public abstract void setUserWebCustomNavLinkURL(String url);

    /**
     * Null until fetched, and fetched only on non-rewind renders while web print is enabled, so
     * every status getter below checks for null first.
     */
    @CheckForNull
    public abstract WebPrintServerStatus getWebPrintServerStatus();

    public abstract void setWebPrintServerStatus(WebPrintServerStatus webPrintServerStatus);

    // ---- page render

    @Override
    public void pageBeginRender(PageEvent event) {
        // The map is built only when none is held, so values edited in the form are not
        // overwritten by configuration on later renders of the same page.
        if (getOptions() == null) {

            Map<String, Object> options = new HashMap<>();
            ConfigManager cm = getConfigManager();

            // Each key put here has a matching read in saveOptions. A key added in one place needs
            // the other too, or the unboxing cast in saveOptions meets a missing entry.
            options.put("enableRates", cm.getBoolean("user.rates.enable"));
            options.put(
                    "enableEnvironmentalImpact",
                    cm.getBoolean("user.environmental-impact.enable"));
            options.put(
                    "enableBalanceInfo", cm.getBoolean("user.balance-info.enable"));
            options.put(
                    "showMultiBalances",
                    cm.getBoolean("user.show-multiple-balances"));
            options.put(
                    "enableTransfers", cm.getBoolean("user.transfers.enable"));
            options.put(
                    "enableTransferComments",
                    cm.getBoolean("user.transfers.enable-comments"));
            options.put(
                    "enableTransfersLimitGroup",
                    cm.getBoolean("user.transfers.enable-limit-group"));
            options.put(
                    "transfersLimitGroup",
                    cm.getString("user.transfers.limit-group"));
            options.put(
                    "enableTopUpCards", cm.getBoolean("topup-cards.enable"));

            options.put(
                    "enableMobileRelease",
                    cm.getBoolean("mobile-release.enable"));
            options.put(
                    "enableUserRSJobs",
                    cm.getBoolean("user.release-station.enable"));
            options.put(
                    "enableSharedAccounts",
                    cm.getBoolean("user.shared-accounts.enable"));

            // Refund requests feature
            options.put(
                    "enableRefundRequests",
                    cm.getBoolean("user.refund-requests.enable"));
            options.put(
                    "enableRefundRequestsReason",
                    cm.getBoolean("user.refund-requests.enable-reason"));
            options.put(
                    "refundRequestsReasonRequired",
                    cm.getBoolean("user.refund-requests.reason-required"));

            // Refund request policy. If it's not set or blank in the config
            // manager, use default message from resources.
            String refundPolicyMsg = cm.getString("user.refund-request.policy");
            // A blank stored policy is replaced by the localized default. That default is also
            // written to configuration during render, so configuration holds the text even if the
            // page is never saved. The result goes into its own page property, not the map.
            if (StringUtils.isBlank(refundPolicyMsg)) {
                refundPolicyMsg = getMessage("refund-request-policy-msg");
                cm.setString("user.refund-request.policy", refundPolicyMsg);
            }
            setRefundRequestPolicy(refundPolicyMsg);

            // Refund request action email
            options.put(
                    "enableRefundActionEmail",
                    cm.getBoolean("notify.refund-requests.action.user.enable"));
            // The subject uses the short-string store, while the body, approved and denied texts
            // use the long-string store. Each helper substitutes a localized default for a blank
            // stored value and persists it.
            addStringOption(
                    options,
                    "refundActionEmailSubject",
                    "notify.refund-requests.action.user.subject",
                    "refund-action-email-subject-default");
            addLongStringOption(
                    options,
                    "refundActionEmailBody",
                    "notify.refund-requests.action.user.body",
                    "refund-action-email-body-default");
            addLongStringOption(
                    options,
                    "refundActionEmailApproved",
                    "notify.refund-requests.action.user.approved",
                    "refund-action-email-approved-default");
            addLongStringOption(
                    options,
                    "refundActionEmailDenied",
                    "notify.refund-requests.action.user.denied",
                    "refund-action-email-denied-default");

            // Two stored booleans collapse to one radio value. can-release-any true gives ANY
            // whatever can-release holds; can-release alone gives OWN; both false gives VIEW. For
            // example, can-release false with can-release-any true still shows ANY.
            boolean userCanRelease = cm.getBoolean("user.release-station.can-release");
            boolean userCanReleaseAny = cm.getBoolean("user.release-station.can-release-any");

            // radio buttons for who has this right
            if (userCanReleaseAny) {
                setUserReleaseOption(UserReleaseEnum.USER_RELEASE_ANY);
            } else if (userCanRelease && !userCanReleaseAny) {
                setUserReleaseOption(UserReleaseEnum.USER_RELEASE_OWN);
            } else {
                setUserReleaseOption(UserReleaseEnum.USER_RELEASE_VIEW);
            }

            options.put(
                    "enableUserRSJobsLimitGroup",
                    cm.getBoolean("user.release-station.enable-limit-group"));
            options.put(
                    "userRSJobsLimitGroup",
                    cm.getString("user.release-station.limit-group"));
            options.put(
                    "userStartPageOverride",
                    cm.getString("auth.web-login.start-page-override.user"));
            options.put(
                    "enableUserReleaseAll",
                    cm.getBoolean("user.release-station.can-release-all"));

            options.put(
                    "enableChangeCardPin",
                    cm.getBoolean("user.can-change-card-pin"));

            options.put(
                    "enableUserWebCustomNavLinks",
                    cm.getBoolean("user.web.custom-links.enabled"));

            options.put(
                    "enableWebPrint",
                    cm.getBoolean("user.web-print.enable"));
            // Boxed Integer that saveOptions passes straight back to setInteger.
            options.put(
                    "webPrintMaxUploadMB",
                    cm.getInteger("user.web-print.max-upload-mb"));
            options.put(
                    "enableWebPrintLimitGroups",
                    cm.getBoolean("user.web-print.enable-limit-groups"));
            options.put(
                    "webPrintLimitGroup",
                    cm.getString("user.web-print.limit-groups"));
            options.put(
                    "webPrintLimitIPAddresses",
                    cm.getString("user.web-print.limit-ip-addresses"));

            // Web print intro message. If it's not set or set to 'DEFAULT' in
            // the config manager, use default message from resources.
            String webPrintIntroMsg = cm.getString("user.web-print.intro-msg-template", "DEFAULT");
            // The form always shows real text, so a blank value or the DEFAULT marker is swapped
            // for the localized intro from message resources. saveOptions turns unchanged text
            // back into the marker, so an untouched intro keeps following the locale default.
            if (StringUtils.isBlank(webPrintIntroMsg) || "DEFAULT".equals(webPrintIntroMsg)) {
                webPrintIntroMsg = Messages.getString(WebPrintManager.class,
                        getLocale(), "WebPrintManager.intro-msg");
            }

            options.put("webPrintIntroMsgTemplate", webPrintIntroMsg);

            options.put(
                    "systemDefaultLocale",
                    getSystemManager().getDefaultLocale());

            // Archiving values come from the archive manager rather than from configuration keys,
            // and saveOptions writes them back through the same manager.
            options.put(
                    "enableArchiving",
                    getArchiveManager().isArchivingEnabled());
            options.put(
                    "archivePath",
                    getArchiveManager().getArchiveBasePath());
            options.put(
                    "archiveMinFreeSpaceMb",
                    getArchiveManager().getArchiveMinFreeSpaceMb());
            options.put(
                    "archiveKeepFilesForDays",
                    getArchiveManager().getArchiveKeepFilesForDays());

            options.put(
                    "displayCurrencySign",
                    cm.getBoolean("display.show-currency-sign"));

            // A non-blank stored sign turns the custom sign checkbox on. An empty string is how
            // saveOptions records that no custom sign is used.
            String customCurrencySign = cm.getString("display.custom-currency-sign");
            // Set the 'use custom currency sign' boolean.
            if (StringUtils.isBlank(customCurrencySign)) {
                options.put("displayCustomCurrencySign", false);
            } else {
                options.put("displayCustomCurrencySign", true);
            }

            // Set the custom currency sign.
            options.put("customCurrencySign", customCurrencySign);
            // Set the custom currency sign display option.
            boolean displayCustomCurrencySignAtStart = cm.getBoolean("display.custom-currency-sign-start");
            // A stored start flag of true picks START; false picks END.
            if (displayCustomCurrencySignAtStart) {
                setCustomCurrencySignDisplayOption(CustomCurrencySignDisplayOptionEnum.DISPLAY_START);
            } else {
                setCustomCurrencySignDisplayOption(CustomCurrencySignDisplayOptionEnum.DISPLAY_END);
            }

            options.put(
                    "userCardNumberVisible",
                    cm.getBoolean("user.card-id-is-visible"));

            options.put(
                    "enableCustomPrinterFields",
                    cm.getBoolean("printer.custom-fields.enable"));

            options.put(
                    "customPrinterFieldName1",
                    cm.getString("printer.custom-field-name.1"));
            options.put(
                    "customPrinterFieldName2",
                    cm.getString("printer.custom-field-name.2"));
            options.put(
                    "customPrinterFieldName3",
                    cm.getString("printer.custom-field-name.3"));
            options.put(
                    "customPrinterFieldName4",
                    cm.getString("printer.custom-field-name.4"));
            options.put(
                    "customPrinterFieldName5",
                    cm.getString("printer.custom-field-name.5"));
            options.put(
                    "customPrinterFieldName6",
                    cm.getString("printer.custom-field-name.6"));

            options.put(
                    "recordsPerPage",
                    cm.getInteger("display.records-per-page"));

            // Stored as a Double; saveOptions casts it back to Double for setDouble.
            options.put(
                    "globalOverdraft",
                    cm.getDouble("account.global-overdraft"));

            options.put(
                    "accountPinVisible",
                    cm.getBoolean("account.pin-is-visible"));

            // The stored name is turned back into the enum here. saveOptions replaces a null value
            // with LIST before writing the name back.
            options.put(
                    "accountSecurityAppliesTo",
                    AccountSecurityAppliesToEnum
                            .getEnum(cm.getString("account.security.applies-to")));

            options.put(
                    "releaseStationManager",
                    cm.getString("release-station.managers"));

            options.put(
                    "allowedReleaseStationAddresses",
                    cm.getString("auth.release-station.allowed-addresses"));

            options.put(
                    "releaseTimeout",
                    cm.getInteger("release-station.job-expiry-mins"));

            options.put(
                    "releaseAutoRefreshSecs",
                    cm.getInteger("release-station.auto-refresh-secs"));

            options.put(
                    "clientPopupIfUnauthenticated",
                    cm.getBoolean("client.config.auth.popup-on-startup-if-unauthenticated"));

            options.put(
                    "clientPopupTimeout",
                    cm.getInteger("client.print-job-timeout-mins"));

            // The change-client-URL checkbox is on when either the stored link URL or the link
            // text is non-blank. For example, text set with a blank URL still turns it on.
            String customClientLinkURL = cm.getString("client.config.link-url");
            String customClientLinkText = cm.getString("client.config.link-text");

            if (StringUtils.isBlank(customClientLinkURL) && StringUtils.isBlank(customClientLinkText)) {
                options.put("changeClientURL", false);
            } else {
                options.put("changeClientURL", true);
            }
            options.put("clientLinkURL", customClientLinkURL);
            options.put("clientLinkText", customClientLinkText);

            // Charge rates are read with an empty-string default. The enable flag is derived from
            // whether that text is non-blank rather than from a key of its own.
            options.put(
                    "chargeRates",
                    cm.getLongString("print.charge-rates", ""));

            options.put(
                    "enableChargeRates",
                    StringUtils.isNotBlank((String) options.get("chargeRates")));

            options.put(
                    "logDocNames",
                    cm.getBoolean("logging.print-log.store-document-name"));

            // Shown on the page, but saveOptions never writes this key from the map; only the
            // enable and disable buttons change it.
            options.put(
                    "webCashierEnabled",
                    cm.getBoolean("web-cashier.enable"));

            // Overriding the Credits and Cost Setting decimal formatting options.
            // A negative stored value means the default of 2 decimals.
            int creditDecimals = cm.getInteger("display.credit-decimals");
            int costSettingDecimals = cm.getInteger("display.cost-setting-decimals");

            // A negative stored value means not overridden. The override checkbox is off only when
            // both values are negative, and each negative value is shown as 2. Example: credit -1
            // with cost setting 3 gives override on, credit 2 and cost 3.
            boolean overrideDefaultDecimals = true;
            if (creditDecimals < 0 && costSettingDecimals < 0) {
                overrideDefaultDecimals = false;
            }

            if (creditDecimals < 0) {
                creditDecimals = 2;
            }

            if (costSettingDecimals < 0) {
                costSettingDecimals = 2;
            }

            options.put(
                    "overrideDefaultDecimals", overrideDefaultDecimals
            );

            options.put(
                    "creditDecimals", creditDecimals
            );

            options.put(
                    "costSettingDecimals", costSettingDecimals
            );

            // Storing the map here is what stops later renders from rebuilding it.
            setOptions(options);
        }

        // only fetch web print status if actually needed
        if (!getRequestCycle().isRewinding() && getConfigManager().getBoolean("user.web-print.enable")) {
            // Fetched on every normal render while web print is enabled in configuration, not only
            // when the map is built, so the shown status stays current.
            setWebPrintServerStatus(getWebPrintManager().getWebPrintServerStatus());
        }
    }

    /**
     * True when configuration yields at least one custom nav link.
     */
    public boolean isShowUserWebCustomNavLinksTable() {
        return WebUtils.getCustomNavLinkTemplates(getConfigManager(), getPage().getRequestCycle()).size() > 0;
    }

    public String getNoSupportedPreviewFormatsMessage() {
        return getMessage("archiving-supported-preview-formats-none");
    }

    public void addUserWebCustomNavLink(IRequestCycle cycle) {
        logger.debug("Adding new custom nav link. Label: " + getUserWebCustomNavLinkLabel() + ", URL: "
                + getUserWebCustomNavLinkURL());

        // Reads the delegateCustomNav bean, a different bean name from the delegate that
        // saveOptions reads.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegateCustomNav");

        // Existing links are read fresh from configuration, so uniqueness is checked against
        // stored links, not the table shown on screen.
        List<NavLink> customNavLinks = WebUtils.getCustomNavLinkTemplates(getConfigManager(), cycle);

        // Now check to see that the label is unique.
        for (NavLink link : customNavLinks) {
            // Because of equalsIgnoreCase, a new label of home clashes with an existing Home. Only
            // the first clash is recorded.
            if (link.getLinkText().equalsIgnoreCase(getUserWebCustomNavLinkLabel())) {
                delegate.setFormComponent((IFormComponent) getComponent("userWebCustomNavLinkLabel"));
                delegate.record(getMessage("user-web-custom-nav-link.error-label-not-unique"),
                        ValidationConstraint.CONSISTENCY);
                break;
            }
        }

        // Now check to see that the URL is of the correct format.
        if (StringUtils.isNotBlank(getUserWebCustomNavLinkURL()) &&
                !getUserWebCustomNavLinkURL().startsWith("http://") &&
                !getUserWebCustomNavLinkURL().startsWith("https://")) {
            delegate.setFormComponent((IFormComponent) getComponent("userWebCustomNavLinkURL"));
            delegate.record(getMessage("user-web-custom-nav-link.error-invalid-url"),
                    ValidationConstraint.CONSISTENCY);
        }

        // Both checks record into the same delegate, so label and URL errors can be reported
        // together.
        if (delegate.getHasErrors()) {
            setUserWebCustomNavLinkFormErrored(true);
            return;
        }

        // Reached only without validation errors; a blank field returns here without any message.
        if (StringUtils.isBlank(getUserWebCustomNavLinkLabel()) || StringUtils.isBlank(getUserWebCustomNavLinkURL())) {
            return;
        }

        // Create the custom nav link.
        NavLink link = NavLink.createURLLink(getUserWebCustomNavLinkURL().replace("|", ""),
                getUserWebCustomNavLinkLabel());

        // Every | character is removed from the URL before the link is built, while the label is
        // used as typed. The new link is appended to the stored text. An existing value A gives A,
        // a newline, then the new serialized link; an empty store gives the link alone.
        StringBuilder customLinks = new StringBuilder();
        customLinks.append(getConfigManager().getLongString("user.web.custom-links", ""));

        // If there are other custom nav links, add a newline separator.
        if (customLinks.length() > 0) {
            customLinks.append("\n");
        }

        // Custom links will always open in a new tab.
        link.setTarget("_blank");
        // The target is set before serializing, so the stored line carries it.
        customLinks.append(link.toSerializableString());

        // Save this value to the config manager.
        getConfigManager().setLongString("user.web.custom-links", customLinks.toString());

        // Also enable the feature.
        getConfigManager().setBoolean("user.web.custom-links.enabled", true);
        // Adding a link also switches the feature on, both in configuration and in any held
        // options map, so the checkbox agrees if the page is saved later.
        Map<String, Object> options = getOptions();
        if (options != null) {
            options.put("enableUserWebCustomNavLinks", true);
        }

        // The audit entry records the acting user's name, the label and the URL before the form
        // fields are reset.
        addStatusMessage(getMessage("save-success"));

        getApplicationLogManager().logInfo(
                this.getClass(),
                "OptionsGeneral.added-user-web-custom-nav-link",
                getPaperCutVisit().getUserName(),
                getUserWebCustomNavLinkLabel(),
                getUserWebCustomNavLinkURL());

        // Reset the values.
        setUserWebCustomNavLinkLabel("");
        setUserWebCustomNavLinkURL("");
    }

    /**
     * Removes the first link whose label matches the first service parameter, ignoring case, then
     * rewrites the whole stored list. If no label matches, the list is written back as read. When
     * the rewritten text is empty, the feature is switched off in configuration and in any held
     * options map. For example, deleting the only link stores an empty string and disables the
     * feature.
     */
    public void deleteCustomNavLink(IRequestCycle cycle) {
        // The first service parameter holds the label of the link.
        String label = (String) cycle.getServiceParameters()[0];
        List<NavLink> links = WebUtils.getCustomNavLinkTemplates(getConfigManager(), cycle);

        // Remove the appropriate link.
        Iterator<NavLink> i = links.iterator();
        // An explicit iterator lets the matched element be removed during the loop. The break
        // stops after one removal even if several labels match.
        while (i.hasNext()) {
            NavLink navLink = i.next();
            if (navLink.getLinkText().equalsIgnoreCase(label)) {
                i.remove();
                break;
            }
        }

        // Now save back the new links.
        StringBuilder sb = new StringBuilder();
        // The newline goes before every link but the first, which gives the same layout
        // addUserWebCustomNavLink builds by appending.
        for (NavLink link : links) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(link.toSerializableString());
        }

        getConfigManager().setLongString("user.web.custom-links", sb.toString());

        // If there are no more links, disable the feature.
        if (sb.length() == 0) {
            getConfigManager().setBoolean("user.web.custom-links.enabled", false);
            Map<String, Object> options = getOptions();
            if (options != null) {
                options.put("enableUserWebCustomNavLinks", false);
            }
        }
    }

    /**
     * Returns the single table model instance this page holds for its whole life.
     */
    public IBasicTableModel getCustomNavLinksTableModel() {
        return _customNavLinksTableModel;
    }

    /**
     * Reads a short string setting. If it is blank, the localized message for defaultMessageKey is
     * used instead and written back to configuration during render. The value then goes into the
     * map under optionKey. Example: a blank subject key ends with the default subject both in
     * configuration and in the map.
     */
    private void addStringOption(
            Map<String, Object> options, String optionKey,
            String configManagerKey, String defaultMessageKey) {

        String value = getConfigManager().getString(configManagerKey);

        if (StringUtils.isBlank(value)) {
            value = getMessage(defaultMessageKey);
            getConfigManager().setString(configManagerKey, value);
        }
        options.put(optionKey, value);
    }

    /**
     * Works like addStringOption but uses the long-string store, read with a null default, so
     * blank and absent values both take the localized default.
     */
    private void addLongStringOption(
            Map<String, Object> options, String optionKey,
            String configManagerKey, String defaultMessageKey) {

        String value = getConfigManager().getLongString(configManagerKey, null);

        if (StringUtils.isBlank(value)) {
            value = getMessage(defaultMessageKey);
            getConfigManager().setLongString(configManagerKey, value);
        }
        options.put(optionKey, value);
    }

    public IPropertySelectionModel getLocaleModel() {
        // Locale choices are labelled in the page's own locale.
        return new SystemLocalePropertySelectionModel(getLocale());
    }

    /**
     * Builds start page choices in display order from the flags currently stored, not from unsaved
     * form edits. The empty value, labelled as the summary page, always comes first, and the print
     * jobs page is always offered. For example, with only rates and web print enabled the values
     * are empty, UserRates, UserPrintLogs and UserWebPrint.
     */
    public IPropertySelectionModel getUserStartPageModel() {
        List<String> values = Lists.newArrayList();
        List<String> labels = Lists.newArrayList();

        // The empty value means no start page override.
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

        // Print jobs has no flag check and appears in every list.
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

        if (getConfigManager().getBoolean("user.can-change-card-pin")) {
            values.add("UserOptions");
            labels.add(getMessage("page-change-details"));
        }

        return new ValueAndLabelSelectionModel(values, labels);
    }

    /**
     * Saves the page in a fixed order. Demo mode and the two web cashier submit tags return before
     * anything else. Next come the validation errors, then the SMTP, archiving, charge rate and
     * limit group checks, each of which can return early with an error. Configuration is written
     * only after all of these pass. Some map entries are adjusted during the save so the page
     * shows the values actually stored.
     */
    public void saveOptions(IRequestCycle cycle) {
        if (isDemoMode()) {
            addWarningMessage("These settings will not be modified in demo mode.");
            return;
        }

        // handle web cashier change before others since we're going to leave
        // this page part way through the pages options save process
        if ("web-cashier-enable".equals(getSubmitTag())) {
            // The web cashier buttons skip every other check and write only their own flag. Other
            // edits in the form are dropped, because the map is reset.
            enableWebCashierAndGoToSetupPage(cycle);
            return;
        } else if ("web-cashier-disable".equals(getSubmitTag())) {
            disableWebCashier();
            return;
        }

        logger.debug("saving options");

        Map<String, Object> options = getOptions();
        ConfigManager cm = getConfigManager();

        // Errors from field validators bound to this delegate stop the save, and only the first
        // one is shown.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // Sanity check for refund action email.
        boolean smtpConfigured = StringUtils.isNotBlank(cm.getString("notify.smtp.server"));
        // Refund action email needs an SMTP server. With no server stored, enabling it records an
        // error on its checkbox and stops the save. A null flag counts as off.
        if (!smtpConfigured) {
            Boolean refundActionEmailEnabled = (Boolean) options.get("enableRefundActionEmail");
            if (refundActionEmailEnabled != null && refundActionEmailEnabled) {
                // Display an error. We cannot send refund action emails unless there is an SMTP server configured.
                delegate.setFormComponent((IFormComponent) getComponent("enableRefundActionEmail"));
                delegate.record(
                        getMessage("refund-action-email-requires-smtp"),
                        ValidationConstraint.CONSISTENCY);
                addErrorMessage(delegate.getFirstError().toString());
                return;
            }
        }

        // These unbox form values put into the map by pageBeginRender, under the same keys.
        boolean enableRates = (Boolean) options.get("enableRates");
        boolean enableEnvrionmentalImpact = (Boolean) options.get("enableEnvironmentalImpact");
        boolean enableBalanceInfo = (Boolean) options.get("enableBalanceInfo");
        boolean showMultipleBalances = (Boolean) options.get("showMultiBalances");
        boolean enableTransfers = (Boolean) options.get("enableTransfers");
        boolean enableTransferComments = (Boolean) options.get("enableTransferComments");
        boolean enableTransfersLimitGroup = (Boolean) options.get("enableTransfersLimitGroup");
        String transfersLimitGroup = (String) options.get("transfersLimitGroup");
        boolean enableTopUpCards = (Boolean) options.get("enableTopUpCards");
        boolean enableMobileRelease = (Boolean) options.get("enableMobileRelease");
        boolean enableUserRSJobs = (Boolean) options.get("enableUserRSJobs");
        boolean enableUserRSJobsLimitGroup = (Boolean) options.get("enableUserRSJobsLimitGroup");
        String userRSJobsLimitGroup = (String) options.get("userRSJobsLimitGroup");
        boolean enableSharedAccounts = (Boolean) options.get("enableSharedAccounts");
        boolean enableRefundRequests = (Boolean) options.get("enableRefundRequests");
        boolean enableRefundRequestsReason = (Boolean) options.get("enableRefundRequestsReason");
        boolean refundRequestsReasonRequired = (Boolean) options.get("refundRequestsReasonRequired");
        boolean enableRefundActionEmail = (Boolean) options.get("enableRefundActionEmail");
        String refundActionEmailSubject = (String) options.get("refundActionEmailSubject");
        String refundActionEmailBody = (String) options.get("refundActionEmailBody");
        String refundActionEmailApproved = (String) options.get("refundActionEmailApproved");
        String refundActionEmailDenied = (String) options.get("refundActionEmailDenied");

        boolean enableUserWebCustomNavLinks = (Boolean) options.get("enableUserWebCustomNavLinks");

        // Web print options.
        boolean enableWebPrint = (Boolean) options.get("enableWebPrint");
        Integer webPrintMaxUploadMB = (Integer) options.get("webPrintMaxUploadMB");
        boolean enableWebPrintLimitGroups = (Boolean) options.get("enableWebPrintLimitGroups");
        String webPrintLimitGroup = (String) options.get("webPrintLimitGroup");
        String webPrintLimitIPAddresses = (String) options.get("webPrintLimitIPAddresses");
        String webPrintIntroMsgTemplate = (String) options.get("webPrintIntroMsgTemplate");

        // If what's selected in webPrintIntroMsgTemplate is the same as the default
        // template shown in the GUI, just set it to default.
        String defaultWebPrintIntroMsgTemplate = Messages.getString(
                WebPrintManager.class, getLocale(), "WebPrintManager.intro-msg");
        // An intro that is blank, is the marker after trimming, or equals the localized default is
        // stored as DEFAULT, and the map gets the localized text back so the form still shows it.
        // Any other text is stored as typed.
        if (StringUtils.isBlank(webPrintIntroMsgTemplate) ||
                StringUtils.trimToEmpty(webPrintIntroMsgTemplate).equals("DEFAULT") ||
                webPrintIntroMsgTemplate.equals(defaultWebPrintIntroMsgTemplate)) {
            webPrintIntroMsgTemplate = "DEFAULT";
            options.put("webPrintIntroMsgTemplate", defaultWebPrintIntroMsgTemplate);
        }

        // The radio value maps to two stored booleans: VIEW gives false and false, OWN gives true
        // and false, ANY gives true and true. Both start false, so a value matching none of the
        // three behaves like VIEW.
        boolean canUserReleaseJobs = false;
        boolean canUserReleaseAny = false;

        if (getUserReleaseOption().equals(UserReleaseEnum.USER_RELEASE_VIEW)) {
            canUserReleaseJobs = false;
            canUserReleaseAny = false;
        } else if (getUserReleaseOption().equals(UserReleaseEnum.USER_RELEASE_OWN)) {
            canUserReleaseJobs = true;
            canUserReleaseAny = false;
        } else if (getUserReleaseOption().equals(UserReleaseEnum.USER_RELEASE_ANY)) {
            canUserReleaseJobs = true;
            canUserReleaseAny = true;
        }

        boolean canUserReleaseAll = (Boolean) options.get("enableUserReleaseAll");
        boolean enableChangeCardPin = (Boolean) options.get("enableChangeCardPin");
        boolean enableArchiving = (Boolean) options.get("enableArchiving");
        String archivePath = (String) options.get("archivePath");

        // Archiving needs a path in the map. A blank path stops the save before the archive
        // manager is asked to validate anything.
        if (enableArchiving && StringUtils.isBlank(archivePath)) {
            addErrorMessage(getMessage("archive-path-not-set"));
            return;
        }

        Integer archiveMinFreeSpaceMb = (Integer) options.get("archiveMinFreeSpaceMb");
        Integer archiveKeepFilesForDays = (Integer) options.get("archiveKeepFilesForDays");

        // The archive manager validates the location itself. On failure its message is shown and
        // the checkbox is turned off in the map, so the form shows archiving as off.
        if (enableArchiving) {
            Pair<Boolean, String> response = getArchiveManager().validateArchiveLocation();
            if (!response.get0()) {
                addErrorMessage(response.get1());
                options.put("enableArchiving", false);
                return;
            }

            // Only a switch from disabled to enabled grants the current user the archived-jobs
            // right, shows the warnings and logs the change; saving while archiving is already
            // enabled does none of this. The initial warning appears only when the suggested PDL
            // types list is non-empty.
            if (!getArchiveManager().isArchivingEnabled()) {
                // we're about to enable archiving
                if (getArchiveManager().getSuggestedPdlTypes().size() > 0) {
                    addWarningMessage(getMessages().getMessage("archiving-initial-warning"));
                }
                addArchivingAccessRightsForCurrentUser();
                addWarningMessage(getMessages().getMessage("archiving-enable-warning"));
                getApplicationLogManager().logInfo(this.getClass(), "OptionsGeneral.enabled-archiving",
                        getPaperCutVisit().getUserName());
            }
        } else {
            // Disabling is logged only when archiving is currently on.
            if (getArchiveManager().isArchivingEnabled()) {
                getApplicationLogManager().logInfo(this.getClass(), "OptionsGeneral.disabled-archiving",
                        getPaperCutVisit().getUserName());
            }
        }

        // If we're not using a custom currency sign, set this to an empty string.
        boolean displayCurrencySign = (Boolean) options.get("displayCurrencySign");
        boolean displayCustomCurrencySign = (Boolean) options.get("displayCustomCurrencySign");

        // With the custom sign off, the sign is cleared to an empty string, and a blank sign then
        // turns the checkbox off. A checked box with no sign therefore saves as off.
        if (!displayCustomCurrencySign) {
            options.put("customCurrencySign", "");
        }

        String customCurrencySign = (String) options.get("customCurrencySign");
        // If the value is blank, then just use the default.
        if (StringUtils.isBlank(customCurrencySign)) {
            options.put("displayCustomCurrencySign", false);
        }

        boolean userCardIdVisible = (Boolean) options.get("userCardNumberVisible");
        boolean clientPopupIfUnauthenticated =
                (Boolean) options.get("clientPopupIfUnauthenticated");
        boolean logDocNames = (Boolean) options.get("logDocNames");
        int recordsPerPage = (Integer) options.get("recordsPerPage");
        boolean accountPinVisible = (Boolean) options.get("accountPinVisible");
        AccountSecurityAppliesToEnum accountSecurityAppliesTo =
                (AccountSecurityAppliesToEnum) options.get("accountSecurityAppliesTo");

        if (accountSecurityAppliesTo == null) {
            // guard against bugs that may leave this null
            accountSecurityAppliesTo = AccountSecurityAppliesToEnum.LIST;
        }

        // check the charge rates work before saving
        String chargeRates = "";
        // Charge rates are parsed before anything is written, and a parse failure stops the save
        // with an error. The parsed list is discarded and only the text is stored. When the
        // checkbox is off the text becomes empty, and that empty text is stored.
        if ((Boolean) options.get("enableChargeRates")) {
            chargeRates = (String) options.get("chargeRates");
            if (StringUtils.isNotBlank(chargeRates)) {
                try {
                    ChargeRate.stringToList(chargeRates);
                } catch (Exception e) {
                    logger.debug("Error parsing charge rates: " + chargeRates + ".", e);
                    addErrorMessage(getMessages().getMessage("invalid-cost-adjustment-format2"));
                    return;
                }
            }
        }

        // The enable flag follows the text, so a checked box with blank text ends with the flag
        // false in the map.
        options.put("enableChargeRates", StringUtils.isNotBlank(chargeRates));

        // Each limit group option needs a group name when enabled.
        if (enableTransfersLimitGroup && StringUtils.isBlank(transfersLimitGroup)) {
            addErrorMessage(getMessage("limit-group-not-set"));
            return;
        }
        if (enableUserRSJobsLimitGroup && StringUtils.isBlank(userRSJobsLimitGroup)) {
            addErrorMessage(getMessage("user-rs-limit-group-not-set"));
            return;
        }

        // assign config

        cm.setString(
                "auth.web-login.start-page-override.user",
                (String) options.get("userStartPageOverride"));

        // From here on values are written, and no later step returns early.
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
        cm.setBoolean("user.shared-accounts.enable", enableSharedAccounts);
        cm.setBoolean("user.refund-requests.enable", enableRefundRequests);
        cm.setBoolean("user.refund-requests.enable-reason", enableRefundRequestsReason);
        cm.setBoolean("user.refund-requests.reason-required", refundRequestsReasonRequired);
        // The refund policy comes from its own page property, not from the map.
        cm.setString("user.refund-request.policy", getRefundRequestPolicy());
        cm.setBoolean("notify.refund-requests.action.user.enable", enableRefundActionEmail);
        cm.setString("notify.refund-requests.action.user.subject", refundActionEmailSubject);
        cm.setLongString("notify.refund-requests.action.user.body", refundActionEmailBody);
        cm.setLongString("notify.refund-requests.action.user.approved", refundActionEmailApproved);
        cm.setLongString("notify.refund-requests.action.user.denied", refundActionEmailDenied);
        // Written from the checkbox, so the feature can be switched off here while links stay
        // stored.
        cm.setBoolean("user.web.custom-links.enabled", enableUserWebCustomNavLinks);

        // Web print options.
        cm.setBoolean("user.web-print.enable", enableWebPrint);
        cm.setInteger("user.web-print.max-upload-mb", webPrintMaxUploadMB);
        cm.setBoolean("user.web-print.enable-limit-groups", enableWebPrintLimitGroups);
        cm.setString("user.web-print.limit-groups", webPrintLimitGroup);
        cm.setString("user.web-print.limit-ip-addresses", webPrintLimitIPAddresses);
        // Holds DEFAULT or the edited intro text, as decided above.
        cm.setString("user.web-print.intro-msg-template", webPrintIntroMsgTemplate);

        // Compared before setArchivingEnabled, because afterwards the manager already reports the
        // new state. A change in either direction marks the print provider configuration as
        // updated.
        if (enableArchiving != getArchiveManager().isArchivingEnabled()) {
            // mark the print provider config as updated so the archiving change is picked up
            getPrinterManager().setPrintProviderConfigLastUpdated();
        }
        getArchiveManager().setArchivingEnabled(enableArchiving);
        getArchiveManager().setArchiveMinFreeSpaceMb(archiveMinFreeSpaceMb);
        getArchiveManager().setArchiveKeepFilesForDays(archiveKeepFilesForDays);

        cm.setBoolean("display.show-currency-sign", displayCurrencySign);
        cm.setString("display.custom-currency-sign", customCurrencySign);
        // START stores true in the start flag; END stores false.
        if (getCustomCurrencySignDisplayOption().equals(CustomCurrencySignDisplayOptionEnum.DISPLAY_START)) {
            cm.setBoolean("display.custom-currency-sign-start", true);
        } else {
            cm.setBoolean("display.custom-currency-sign-start", false);
        }
        cm.setBoolean("user.card-id-is-visible", userCardIdVisible);

        cm.setBoolean(
                "printer.custom-fields.enable",
                (Boolean) options.get("enableCustomPrinterFields"));

        cm.setString(
                "printer.custom-field-name.1",
                (String) options.get("customPrinterFieldName1"));
        cm.setString(
                "printer.custom-field-name.2",
                (String) options.get("customPrinterFieldName2"));
        cm.setString(
                "printer.custom-field-name.3",
                (String) options.get("customPrinterFieldName3"));
        cm.setString(
                "printer.custom-field-name.4",
                (String) options.get("customPrinterFieldName4"));
        cm.setString(
                "printer.custom-field-name.5",
                (String) options.get("customPrinterFieldName5"));
        cm.setString(
                "printer.custom-field-name.6",
                (String) options.get("customPrinterFieldName6"));

        cm.setInteger("display.records-per-page", recordsPerPage);
        cm.setDouble(
                "account.global-overdraft",
                (Double) options.get("globalOverdraft"));
        cm.setBoolean("account.pin-is-visible", accountPinVisible);

        // getName gives the string that getEnum turns back into the enum at render.
        cm.setString(
                "account.security.applies-to",
                accountSecurityAppliesTo.getName());

        cm.setBoolean(
                "client.config.auth.popup-on-startup-if-unauthenticated",
                clientPopupIfUnauthenticated);

        // Release station, popup timeout, charge rate and document-name logging settings are
        // written only when the print module is present; otherwise their edits are not stored.
        if (getPaperCutGlobal().hasPrintModule()) {
            cm.setBoolean("user.release-station.enable", enableUserRSJobs);
            cm.setBoolean("user.release-station.can-release", canUserReleaseJobs);
            // Not releasing at all also forces release-any off before it is written.
            if (!canUserReleaseJobs) {
                canUserReleaseAny = false;
            }
            cm.setBoolean(
                    "user.release-station.enable-limit-group",
                    enableUserRSJobsLimitGroup);
            cm.setString("user.release-station.limit-group", userRSJobsLimitGroup);
            cm.setBoolean("user.release-station.can-release-any", canUserReleaseAny);
            cm.setBoolean("user.release-station.can-release-all", canUserReleaseAll);

            cm.setString(
                    "release-station.managers",
                    (String) options.get("releaseStationManager"));

            cm.setString(
                    "auth.release-station.allowed-addresses",
                    (String) options.get("allowedReleaseStationAddresses"));

            // Lower bounds apply: a job expiry below 5 is stored as 5, an auto refresh below 15 as
            // 15, and a client popup timeout below 2 as 2. The map is updated so the form shows
            // the stored value. Example: an expiry of 3 saves 5 and displays 5.
            if ((Integer) options.get("releaseTimeout") < 5) {
                cm.setInteger("release-station.job-expiry-mins", 5);
                options.put("releaseTimeout", 5);
            } else {
                cm.setInteger(
                        "release-station.job-expiry-mins",
                        (Integer) options.get("releaseTimeout"));
            }

            if ((Integer) options.get("releaseAutoRefreshSecs") < 15) {
                cm.setInteger("release-station.auto-refresh-secs", 15);
                options.put("releaseAutoRefreshSecs", 15);
            } else {
                cm.setInteger(
                        "release-station.auto-refresh-secs",
                        (Integer) options.get("releaseAutoRefreshSecs"));
            }

            if ((Integer) options.get("clientPopupTimeout") < 2) {
                cm.setInteger("client.print-job-timeout-mins", 2);
                options.put("clientPopupTimeout", 2);
            } else {
                cm.setInteger(
                        "client.print-job-timeout-mins",
                        (Integer) options.get("clientPopupTimeout"));
            }

            cm.setLongString("print.charge-rates", chargeRates);
            cm.setBoolean("logging.print-log.store-document-name", logDocNames);
        }

        // The default locale goes through the system manager, not a configuration key.
        getSystemManager().setDefaultLocale((Locale) options.get("systemDefaultLocale"));

        // Now save the credits/cost setting decimal formatting options.
        boolean overrideDefaultDecimals = (Boolean) options.get("overrideDefaultDecimals");
        int creditDecimals = (Integer) options.get("creditDecimals");
        int costSettingDecimals = (Integer) options.get("costSettingDecimals");

        // With override off, -1 is stored for both, the not-overridden marker that pageBeginRender
        // reads back as 2. The map is set to 2 so this page shows the same values without a
        // reload. Example: override off with credits 4 stores -1 and shows 2.
        if (!overrideDefaultDecimals) {
            // If the default decimals are not being overridden, we set both credits and cost setting decimals to -1.
            creditDecimals = -1;
            costSettingDecimals = -1;

            // Also reset the options for the decimals, for the page render listener.
            options.put("creditDecimals", 2);
            options.put("costSettingDecimals", 2);
        }

        cm.setInteger("display.credit-decimals", creditDecimals);
        cm.setInteger("display.cost-setting-decimals", costSettingDecimals);

        // If we do not want to change the client URL, set their values to be blank.
        if (!(Boolean) options.get("changeClientURL")) {
            // Unchecked clears both text and URL. If both end up blank the checkbox is turned off,
            // so checking it with nothing entered saves as off.
            options.put("clientLinkText", "");
            options.put("clientLinkURL", "");
        }

        String customClientLinkText = (String) options.get("clientLinkText");
        String customClientLinkURL = (String) options.get("clientLinkURL");

        // If both text and URL are blank, switch off the 'change client URL' option.
        if (StringUtils.isBlank(customClientLinkURL) && StringUtils.isBlank(customClientLinkText)) {
            options.put("changeClientURL", false);
        }

        // Now update the text/URL in the config.
        cm.setString("client.config.link-text", customClientLinkText);
        cm.setString("client.config.link-url", customClientLinkURL);

        // Logged with the acting user's name once every value is written.
        getApplicationLogManager().logInfo(
                this.getClass(),
                "OptionsGeneral.CHANGE_OPTIONS",
                ((Visit) getVisit()).getUserName());

        addStatusMessage(getMessages().getMessage("save-success"));
    }

    /**
     * When archiving is first enabled, grant archived jobs access to the current user
     */
    private void addArchivingAccessRightsForCurrentUser() {
        AuthenticationManager authManager = getAuthenticationManager();
        authManager.addAccessRightToAdminUser(getPaperCutVisit().getUserName(), AccessRight.CanAccessArchivedJobs);
    }

    /**
     * Turns the web cashier on, drops the held map so this page rereads configuration on its next
     * render, and redirects to the web cashier setup page. The rest of the form is not saved.
     */
    private void enableWebCashierAndGoToSetupPage(IRequestCycle cycle) {
        getConfigManager().setBoolean("web-cashier.enable", true);
        setOptions(null);

        // go to page to setup
        OptionsWebCashier page = (OptionsWebCashier) cycle.getPage("OptionsWebCashier");
        WebUtils.redirectToPage(page);
    }

    /**
     * Opens the setup page within the current request through activate, without changing any
     * setting.
     */
    public void webCashierSetup(IRequestCycle cycle) {
        // go to page to setup
        OptionsWebCashier page = (OptionsWebCashier) cycle.getPage("OptionsWebCashier");
        page.activate(cycle);
    }

    /**
     * Switches the web cashier off and clears the map so the next render shows the stored flag.
     */
    private void disableWebCashier() {
        getConfigManager().setBoolean("web-cashier.enable", false);
        setOptions(null);
        addStatusMessage(getMessage("web-cashier-disabled"));
    }

    public String getNetTrialMessage() {
        return getModuleTrialMessage(ApplicationModuleEnum.NET);
    }

    public String getPrintTrialMessage() {
        return getModuleTrialMessage(ApplicationModuleEnum.PRINT);
    }

    /**
     * Returns text only for an unlicensed module that has an expiry date. Zero or fewer days
     * remaining gives the expired message; otherwise the remaining-days message is used, so 3 days
     * formats 3 into it. Licensed modules, and unlicensed ones without an expiry date, give an
     * empty string.
     */
    private String getModuleTrialMessage(ApplicationModuleEnum module) {
        LicenseManager.ModuleLicenseStatus s = getLicenseManager().getModuleStatus(module);
        if (!s.isLicensed() && (s.getExpiryDate() != null)) {
            int daysRemaining = s.getDaysRemaining();
            if (daysRemaining <= 0) {
                return getMessage("module-trial-expired");
            }
            return format("module-trial-days-remaining", daysRemaining);
        }

        return "";
    }

    // User Release

    public void configureNotifications(IRequestCycle cycle) {
        // Notification settings are on the printer global options page, so this handler only
        // navigates there.
        PrinterGlobalOptions.gotoPage(cycle);
    }

    /**
     * Localized choices whose names are given to LocalizedEnum. pageBeginRender and saveOptions
     * translate each constant to and from the release-station booleans.
     */
    public static class UserReleaseEnum extends LocalizedEnum {

        public static final UserReleaseEnum USER_RELEASE_VIEW = new UserReleaseEnum("user-release.view");

        public static final UserReleaseEnum USER_RELEASE_OWN = new UserReleaseEnum("user-release.own");

        public static final UserReleaseEnum USER_RELEASE_ANY = new UserReleaseEnum("user-release.any");

        public static List<UserReleaseEnum> getEnumList() {
            return getEnumList(UserReleaseEnum.class);
        }

        public UserReleaseEnum(String name) {
            super(name);
        }
    }

    /**
     * Radio model listing the three release choices with labels in the page locale.
     */
    public IPropertySelectionModel getUserReleaseModel() {
        return new LocalizedEnumPropertySelectionModel(
                UserReleaseEnum.getEnumList(), getLocale());
    }

    // Admin Users

    public void editAdminUsers(IRequestCycle cycle) {
        // Hands over to the admin rights list page through its editAdminList method.
        AdminRightsList p = (AdminRightsList) cycle.getPage("AdminRightsList");
        p.editAdminList();
    }

    // User Enable Shared Accounts

    public IPropertySelectionModel getAccountSecurityAppliesToModel() {
        return new LocalizedEnumPropertySelectionModel(
                AccountSecurityAppliesToEnum.getEnumList(),
                getLocale());
    }

    // Currency sign display

    /**
     * To be used to record the option chosen for custom currency sign display
     * in the 'Global Options'.
     */
    public static class CustomCurrencySignDisplayOptionEnum extends LocalizedEnum {

        /**
         * saveOptions stores START as true in display.custom-currency-sign-start and END as false.
         */
        public static final CustomCurrencySignDisplayOptionEnum DISPLAY_START = new CustomCurrencySignDisplayOptionEnum(
                "start");

        public static final CustomCurrencySignDisplayOptionEnum DISPLAY_END = new CustomCurrencySignDisplayOptionEnum(
                "end");

        public static List<CustomCurrencySignDisplayOptionEnum> getEnumList() {
            return getEnumList(CustomCurrencySignDisplayOptionEnum.class);
        }

        public CustomCurrencySignDisplayOptionEnum(String displayPosition) {
            super(displayPosition);
        }
    }

    /**
     * To create a model for the 'Custom currency sign' drop down boxes.
     */
    public IPropertySelectionModel getCustomCurrencySignModel() {
        return new LocalizedEnumPropertySelectionModel(
                CustomCurrencySignDisplayOptionEnum.getEnumList(),
                getLocale());
    }

    /**
     * A missing status counts as an error, while isWebPrintServerConfigured treats a missing
     * status as not configured.
     */
    public boolean isWebPrintServerInError() {
        if (getWebPrintServerStatus() == null) {
            return true;
        }
        return getWebPrintServerStatus().isInError();
    }

    public boolean isWebPrintServerConfigured() {
        if (getWebPrintServerStatus() == null) {
            return false;
        }
        return getWebPrintServerStatus().isConfigured();
    }

    /**
     * Text is chosen in this order: null when there is no status, then not configured, then
     * stopped, then by error state. The server's own message is added when one exists. For
     * example, a configured, running server in error with no message gives the plain error text.
     */
    @CheckForNull
    public String getWebPrintServerStatusText() {
        if (getWebPrintServerStatus() == null) {
            return null;
        }

        if (!getWebPrintServerStatus().isConfigured()) {
            return getMessage("web-print-server-status-not-configured");
        }

        if (getWebPrintServerStatus().getStatus() == WebPrintServerStatus.Status.StoppedOK) {
            return getMessage("web-print-server-status-stopped");
        }

        // When present, the message is localized for the page and formatted into the error or OK
        // text.
        WebPrintMessage statusMsg = getWebPrintServerStatus().getStatusMessage();
        if (statusMsg == null) {
            if (getWebPrintServerStatus().isInError()) {
                return getMessage("web-print-server-status-error");
            }
            // the happy, everything is working OK state
            return getMessage("web-print-server-status-ok");
        }

        if (getWebPrintServerStatus().isInError()) {
            return format(
                    "web-print-server-status-error-with-msg",
                    statusMsg.getMessage(getLocale()));
        }
        return format(
                "web-print-server-status-ok-with-msg",
                statusMsg.getMessage(getLocale()));
    }

    /**
     * Lists the common names of available MIME handlers. An entry counts as available when its
     * value is null, and types without a known common name are skipped. The TreeSet sorts names
     * and drops duplicates, so two types with the same common name give one entry. When no
     * handlers are available the result is an empty string.
     */
    @CheckForNull
    public String getWebPrintAvailableCommonNames() {
        if (getWebPrintServerStatus() == null) {
            // OK to return null here since the web print status text is
            // available to let the user know what is going on.
            return null;
        }

        Set<String> commonNames = new TreeSet<String>();
        for (Map.Entry<String, String> e : getWebPrintServerStatus().getMimeHandlerStatus().entrySet()) {
            // only include available handlers
            if (e.getValue() != null) {
                continue;
            }

            String mimeType = e.getKey();
            String commonName = MimeTypeUtils.getCommonNameFromMimeType(mimeType);
            // only include if there is a common name available
            if (commonName == null) {
                continue;
            }

            commonNames.add(commonName);
        }

        String s = StringUtils.join(commonNames, ", ");
        return s;
    }

    /**
     * Counts printers that are enabled, not templates, not external devices and web print enabled,
     * then formats that count into the message.
     */
    public String getWebPrintEnabledOnPrinters() {
        PrinterFilter filter = new PrinterFilter();
        filter.setDisabled(false);
        filter.setIncludeTemplate(false);
        filter.setExcludeExtDevices(true);
        filter.setWebPrintEnabled(true);
        int numPrinters = getPrinterManager().countPrinters(filter);

        return format("web-print-enabled-on-printers", numPrinters);
    }

    /**
     * Null when there is no status or no recorded activity time; otherwise the millisecond value
     * is formatted as a date and time.
     */
    @CheckForNull
    public String getWebPrintServerLastActivity() {
        if (getWebPrintServerStatus() == null) {
            return null;
        }

        Long l = getWebPrintServerStatus().getLastActivityTime();
        if (l == null) {
            // null is okay since we output additional status info to indicate
            // that the server is not contactable
            return null;
        }

        return formatDateTime(new Date(l));
    }

    /**
     * Null without a status; otherwise the machine reported by the status.
     */
    @CheckForNull
    public String getWebPrintServerMachine() {
        if (getWebPrintServerStatus() == null) {
            return null;
        }

        return getWebPrintServerStatus().getMachine();
    }

    /**
     * Null without a status; otherwise the version reported by the status.
     */
    @CheckForNull
    public String getWebPrintServerVersion() {
        if (getWebPrintServerStatus() == null) {
            return null;
        }

        return getWebPrintServerStatus().getVersion();
    }

    /**
     * Read straight from configuration on each call; this flag is not part of the options map.
     */
    public boolean isMultipleAccountsEnabled() {
        return getConfigManager().getBoolean("multi-personal-accounts.enable");
    }

    /**
     * Asks the archive manager on every call; nothing is cached.
     */
    public boolean isDisplayArchivingLowSpaceWarning() {
        boolean belowMinFreeSpace = getArchiveManager().isBelowMinFreeSpace();
        return belowMinFreeSpace;
    }

    /**
     * The current time in milliseconds makes each URL differ, and the anchor goes after the #. For
     * example, an anchor of archiving gives /app?service=page/OptionsGeneral&_=<millis>#archiving.
     */
    public String getRefreshUrl(String anchor) {
        return "/app?service=page/OptionsGeneral&_=" + System.currentTimeMillis() + "#" + anchor;
    }

    /**
     * Table model over the stored custom nav links, reread from configuration on each call. Each
     * row is a two-element array of link text, then URL. Paging and sort arguments are ignored, so
     * every row is returned at once.
     */
    private class CustomNavLinksTableModel implements IBasicTableModel {

        /**
         * Cached row count; -1 means not counted yet.
         */
        private int _itemCount = -1;

        public int getRowCount() {
            // Counts once and reuses the result until getCurrentPageRows resets it, so a link
            // added or deleted is picked up on the next pass.
            if (_itemCount < 0) {
                _itemCount = WebUtils.getCustomNavLinkTemplates(getConfigManager(), getPage().getRequestCycle()).size();
            }
            return _itemCount;
        }

        public Iterator<String[]> getCurrentPageRows(
                int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
            List<NavLink> navLinks = WebUtils.getCustomNavLinkTemplates(getConfigManager(),
                    getPage().getRequestCycle());

            List<String[]> links = Lists.newArrayListWithCapacity(navLinks.size());

            for (NavLink navLink : navLinks) {
                links.add(new String[] { navLink.getLinkText(), navLink.getLinkURL() });
            }

            // Resetting the cache here makes the next getRowCount reread configuration.
            _itemCount = -1;
            return links.iterator();
        }
    }
}

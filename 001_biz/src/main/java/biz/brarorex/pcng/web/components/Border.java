/*
 * Supplies the shared frame of the admin pages: the menu, the sitemap, body and wrapper CSS
 * classes, branding and section logos, tips, the analytics notice and logout. getMenuSections
 * filters the SECTIONS map by installed modules and configuration inside a transaction.
 * getSitemapLinks then drops sections the visit's access rights deny and adds child pages for
 * options, logs and enableprinting. pageBeginRender sets headers on every render and registers a
 * script message through addJsMessage, which writes into the map from getJsMessages. Some services
 * are looked up by bean name from the global object, and others come through the autowired
 * setters, which must run before menus are built.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AdminUiCustomizer;
import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServerManagerImpl;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.TipsConfiguration;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.EnablePrintingPage;
import biz.brarorex.pcng.web.pages.LogPage;
import biz.brarorex.pcng.web.pages.LogoutRedirector;
import biz.brarorex.pcng.web.pages.OptionsGeneral;
import biz.brarorex.pcng.web.pages.OptionsPage;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The analytics service, menu section, script message map and extra body classes are left abstract
 * and must be supplied by whatever creates the component.
 */
public abstract class Border
        extends BaseAdminBorder
        implements PageRenderListener, UISections
{
    /**
     * Used only by getMenuSections, to hide the servers section when site servers are not in use.
     */
    private ServerManagerImpl serverManager;
    /**
     * Wraps the menu-building loop of getMenuSections in a transaction; it stays null until
     * setTransactionHelper runs, so menus cannot be built before injection.
     */
    private TransactionHelper transactionHelper;
    /**
     * Read only by getTipsUrl.
     */
    private TipsConfiguration tipsConfiguration;
    /**
     * Read only by getAdminUiLogoUri.
     */
    private AdminUiCustomizer adminUiCustomizer;

    public abstract AnalyticsConfigurationService getAnalyticsConfigurationService();

    public abstract String[] getMenuSection();

    /**
     * addJsMessage fills this map with escaped strings, and pageBeginRender adds dirtyFormWarning
     * to it on each render.
     */
    public abstract Map<String, String> getJsMessages();

    public abstract String getAdditionalBodyClasses();

    public boolean getDisplayTips()
    {
        return getPaperCutPage().getPaperCutVisit().isDisplayTips();
    }

    public boolean getShowUserPagesRefreshTips()
    {
        return getPaperCutPage().getPaperCutVisit().isShowUserPagesRefreshTips();
    }

    /**
     * Returns "mf-overlay" only when the active section is extdevices in any case, the edition is
     * NG and external device integration is off. For example, active "ExtDevices" on NG with
     * integration disabled gives "mf-overlay"; every other case gives the empty string.
     */
    public String getPageOverlayClass()
    {
        final ApplicationInfo appInfo = ApplicationInfo.getInstance();

        final String secName = getActiveSectionName().toLowerCase();
        final ApplicationEdition applicationEdition = appInfo.getApplicationEdition();
        if (secName.equals("extdevices")
                && applicationEdition == ApplicationEdition.NG
                && !getExtDeviceManager().isExtDeviceIntegrationEnabled())
        {
            return "mf-overlay";
        }

        return "";
    }

    /**
     * Records that the upsell window was dealt with. For the built-in admin, matched ignoring case
     * against the server config, a global config flag is set. For any other logged-in name, the
     * flag goes onto that user's attributes and the user is saved. A name with no matching user
     * changes nothing.
     */
    public void showUpsellInfo(final IRequestCycle cycle)
    {
        final String loggedInUser = getPaperCutPage().getPaperCutVisit().getUserName();

        final boolean isInternalAdminLoggedIn = StringUtils.equalsIgnoreCase(loggedInUser,
                ServerConfig.getInstance().getAdminUserName());

        if (isInternalAdminLoggedIn)
        {
            getConfigManager().setBoolean("admin.show-highlight-devices-window", true);
        }
        else if (loggedInUser != null)
        {
            final User u = getUserManager().getUser(loggedInUser);
            if (u != null)
            {
                u.getAttributes().setBoolean("close-upsell-window", true);
                getUserManager().saveUser(u);
            }
        }
    }

    /**
     * /*-----------------------------------
     /* Custom Branding and CSS stuff.
     /*-----------------------------------
     */
    public String getBodyClasses()
    {
        // Joiner skips the null entries. With both images present and extra classes "x" the result
        // is "hasAdminBrandingImage hasAdminBrandingMainImage x"; with neither image and empty
        // extra classes, " " is trimmed to an empty string.
        final String brandingClasses = Joiner.on(' ').skipNulls().join(
                CustomContent.hasAdminBrandingHeaderImage() ? "hasAdminBrandingImage" : null,
                CustomContent.hasAdminBrandingMainHeaderImage() ? "hasAdminBrandingMainImage" : null);
        return (brandingClasses + " " + getAdditionalBodyClasses()).trim();
    }

    public String getContentWrapperClasses(final boolean tabs)
    {
        // For example, tabs=true on an NG extdevices page without integration gives "tabs
        // mf-overlay", while tabs=true elsewhere gives "tabs " with its trailing space.
        final String tabClass = tabs ? "tabs " : "";
        return tabClass + getPageOverlayClass();
    }

    /**
     * Looked up by bean name from the page's global object on each call rather than injected.
     */
    private ExtDeviceManager getExtDeviceManager()
    {
        final Global global = (Global) getPaperCutPage().getGlobal();
        return (ExtDeviceManager) global.getBean("extDeviceManager");
    }

    /**
     * Uses the same bean-name lookup as getExtDeviceManager; showUpsellInfo uses it to load and
     * save the user.
     */
    private UserManager getUserManager()
    {
        final Global global = (Global) getPaperCutPage().getGlobal();
        return (UserManager) global.getBean("userManager");
    }

    public String getLogoURL()
    {
        // The cache parameter is appended as the query string, so the logo URL changes whenever it
        // does.
        return "/images/header-logo3.png?" + getCacheParam();
    }

    public boolean hasActiveSection()
    {
        return StringUtils.isNotBlank(getActiveSectionName());
    }

    public String getMenuSectionLabel()
    {
        // Element 0 of the menu section array is the section name, which is the key passed to
        // getSectionLabel.
        return getSectionLabel(getMenuSection()[0]);
    }

    public AccessRightList getUserAccessrights()
    {
        return getPaperCutPage().getPaperCutVisit().getAccessRights();
    }

    /**
     * Returns whether the logged in user is allowed to access
     * the named section
     *
     * @param sectionName the section to check
     * @return true/false
     */
    public boolean userCanAccessSection(String sectionName)
    {
        boolean hasAccessRight = true;
        final AccessRightList usersRights = getUserAccessrights();
        // Matching here is exact and case-sensitive, unlike getSectionPage, so a name in another
        // case such as "Users" falls to the default and is allowed.
        switch (sectionName)
        {
            case "dashboard":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessDashboardSection);
                break;
            case "users":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessUsersSection);
                break;
            case "groups":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessGroupsSection);
                break;
            case "accounts":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessSharedAccountSection);
                break;
            case "printers":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessPrintersSection);
                break;
            // Both device-related sections are gated by one shared right.
            case "extdevices":
            case "servers":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessDevicesSection);
                break;
            case "enableprinting":
                // Uses the list's combined print-enablement check rather than a single right.
                hasAccessRight = usersRights.hasPrintEnablementRights();
                break;
            case "reports":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessReportsSection);
                break;
            case "topupcards":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessCardsSection);
                break;
            case "options":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessOptionsSection);
                break;
            case "logs":
                // Logs are open if any one of the application log, audit log or global job log
                // rights is held.
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessApplicationLogSection)
                        || usersRights.hasAccessRight(AccessRight.CanAccessAuditLogSection)
                        || usersRights.hasAccessRight(AccessRight.CanAccessGlobalJobLogs);
                break;
            case "remotesupport":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessRemoteSupportSection);
                break;
            case "internet":
                hasAccessRight = usersRights.hasAccessRight(AccessRight.CanAccessInternetSection);
                break;
            default:
                // Any section name not listed above is allowed.
                hasAccessRight = true;
        }

        return hasAccessRight;
    }

    /**
     * Work out the default page for a section
     *
     * @param sectionName the section to look up
     * @return the name of the section's default page
     */
    public String getSectionPage(final String sectionName)
    {
        // Each SECTIONS key is a set of names for one page. The first entry holding the name,
        // compared ignoring case, decides the page, and a name found in no set throws
        // IllegalArgumentException.
        for (Map.Entry<Set<String>, String> entry : SECTIONS.entrySet())
        {
            for (String secDefn : entry.getKey())
            {
                if (secDefn.equalsIgnoreCase(sectionName))
                {
                    return entry.getValue();
                }
            }
        }

        // should never get here
        throw new IllegalArgumentException("Unknown section '" + sectionName + "'");
    }

    public boolean isCurrentSectionActive()
    {
        // Compares the menu entry's section name with the active section ignoring case, so "users"
        // matches "Users".
        return getMenuSection()[0].equalsIgnoreCase(getActiveSectionName());
    }

    public boolean isCurrentSectionNew()
    {
        // NEW_SECTION membership is checked with the exact-case name at element 0.
        return NEW_SECTION.contains(getMenuSection()[0]);
    }

    public IAsset getPageLogoAsset()
    {
        // For example, active section "Users" looks up the asset "sectionLogo_users".
        String assetName = "sectionLogo_" + getActiveSectionName().toLowerCase();
        return getAsset(assetName);
    }

    /**
     * Get a list of the menu sections; this removes the sections that need to be turned on specifically
     * (e.g. the topupcards UI available if cards are enabled).
     *
     * @return A list of all menu href, menu label pairs
     */
    @SuppressWarnings("unchecked")
    public List<String[]> getMenuSections()
    {
        final ApplicationInfo appInfo = ApplicationInfo.getInstance();
        // The whole filter runs in one transaction, and the untyped result is cast back to the
        // list built inside it.
        return (List<String[]>) transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable) () ->
        {
            List<String[]> sections = Lists.newArrayListWithCapacity(SECTIONS.size());
            for (Map.Entry<Set<String>, String> entry : SECTIONS.entrySet())
            {
                Set<String> sectionNames = entry.getKey();
                // A section is dropped when its feature is off: an empty remote support URL, no
                // print module for printers and accounts, no net module for internet, top-up cards
                // disabled, or site servers not in use.
                if (sectionNames.contains("remotesupport") && getConfigManager().getString("remote-support.web.url")
                        .isEmpty())
                {
                    // Remote support context
                    continue;
                }
                if (sectionNames.contains("printers") && !getPaperCutPage().getPaperCutGlobal().hasPrintModule())
                {
                    // Printer nodes context
                    continue;
                }
                if (sectionNames.contains("accounts") && !getPaperCutPage().getPaperCutGlobal().hasPrintModule())
                {
                    // Shared accounts context
                    continue;
                }
                if (sectionNames.contains("internet") && !getPaperCutPage().getPaperCutGlobal().hasNetModule())
                {
                    // Internet (net module) context
                    continue;
                }
                if (sectionNames.contains("topupcards") && !getConfigManager().getBoolean("topup-cards.enable"))
                {
                    // Topup cards context
                    continue;
                }
                // extdevices stays unless the edition is not NG and integration is also off; a
                // non-NG edition with integration enabled still shows it.
                if (sectionNames.contains("extdevices") && appInfo.getApplicationEdition() != ApplicationEdition.NG
                        && !getExtDeviceManager().isExtDeviceIntegrationEnabled())
                {
                    // Ext Devices tab - only show for NG or when ext device integration is enabled
                    continue;
                }
                if (sectionNames.contains("servers") && !serverManager.isSiteServers())
                {
                    // Hide the servers tab when site servers are not in use
                    continue;
                }
                // Each kept entry becomes {first name from the key set, page name}; when a set
                // holds several names, which one comes first depends on the set's iteration order.
                sections.add(new String[]{sectionNames.iterator().next(), entry.getValue()});
            }
            return sections;
        });
    }

    public List<SitemapLink> getSitemapLinks()
    {
        // Access rights are applied only here, after the module and config filtering, so a section
        // can appear in the menu list yet be left out of the sitemap.
        final List<String[]> sections = getMenuSections();
        final List<SitemapLink> links = new ArrayList<>(sections.size());
        final String activePage = getPage().getPageName();

        for (String[] section : sections)
        {
            final String sectionName = section[0];
            final String pageName = section[1];

            if (!userCanAccessSection(sectionName))
            {
                continue;
            }

            // Page names are compared ignoring case to mark the current link.
            final boolean sectionLinkIsCurrent = pageName.equalsIgnoreCase(activePage);
            final List<SitemapLink> children = getSectionChildren(sectionName, activePage);
            // Sections without child pages become plain links; the others carry their children.
            if (children.isEmpty())
            {
                links.add(SitemapLink.page(pageName, getSectionLabel(sectionName), sectionLinkIsCurrent));
            }
            else
            {
                links.add(SitemapLink.pageWithChildren(pageName, getSectionLabel(sectionName), sectionLinkIsCurrent, children));
            }
        }

        return links;
    }

    @SuppressWarnings("unchecked")
    private List<SitemapLink> getSectionChildren(String sectionName, String activePage)
    {
        final IRequestCycle cycle = getPage().getRequestCycle();
        final List<String> childPages;
        try
        {
            // Only options, logs and enableprinting have child pages, each list read from one page
            // of that section.
            switch (sectionName.toLowerCase())
            {
                case "options":
                    childPages = ((OptionsPage) cycle.getPage(OptionsGeneral.PAGE_NAME)).getOptionsPages();
                    break;
                case "logs":
                    childPages = ((LogPage) cycle.getPage("PrinterLog")).getLogPages();
                    break;
                case "enableprinting":
                    childPages = ((EnablePrintingPage) cycle.getPage("PrintDeploy")).getEnablePrintingPages();
                    break;
                default:
                    return Collections.emptyList();
            }
        }
        catch (Exception e)
        {
            // Any failure while fetching or casting those pages leaves the section with no
            // children, so the sitemap still renders a plain link.
            return Collections.emptyList();
        }

        final List<SitemapLink> out = new ArrayList<>(childPages.size());
        for (String childPage : childPages)
        {
            // Each child is titled by getPageTitle and marked current by a case-insensitive name
            // match.
            out.add(SitemapLink.page(childPage, getPageTitle(childPage), childPage.equalsIgnoreCase(activePage)));
        }

        return out;
    }

    public void logout(final IRequestCycle cycle)
    {
        // The redirector page is fetched first. The logout log entry is written only for a
        // logged-in visit, but doLogout with the admin login type runs either way.
        final LogoutRedirector p = (LogoutRedirector) cycle.getPage("LogoutRedirector");
        final Visit v = (Visit) getPage().getVisit();

        if (v.isLoggedIn())
        {
            ApplicationLogManager alm =
                    (ApplicationLogManager) ((Global) getPage().getGlobal()).getBean("applicationLogManager");
            alm.logInfo(getClass(), "AdminUserLoggedOut", new String[]{v.getUserName()});
        }

        p.doLogout(LoginType.Admin);
    }

    @Override
    public void pageBeginRender(final PageEvent event)
    {
        // On every render, responses are marked non-cacheable, IE compatibility headers are set
        // from the request, and the unsaved-changes text is registered for scripts.
        WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
        WebUtils.setIECompatibilityHeaders(
                event.getRequestCycle().getRequestContext().getRequest(),
                event.getRequestCycle().getRequestContext().getResponse()
        );
        addJsMessage("dirtyFormWarning", getMessage("msg-unsaved-changes"));
    }

    public boolean hasBrandingHeaderImage()
    {
        return CustomContent.hasAdminBrandingHeaderImage();
    }

    public String getAdminUiLogoUri()
    {
        return adminUiCustomizer.getAdminLogoUri().toString();
    }

    public boolean hasBrandingMainHeaderImage()
    {
        return CustomContent.hasAdminBrandingMainHeaderImage();
    }

    public boolean isPaperCutBrand()
    {
        return ApplicationInfo.getInstance().isPaperCutBrand();
    }

    public void addJsMessage(String key, String message)
    {
        // Escaping for a single-quoted JavaScript string lets the value sit inside quotes in
        // script; a repeated key replaces the earlier message.
        getJsMessages().put(key, WebUtils.escapeForSingleQuotedJSString(message));
    }

    public boolean showAnalyticsNotification()
    {
        // Shown only to users allowed on the analytics settings page, and only until adminNotified
        // has been recorded through dismissAnalyticsNotification.
        return getPaperCutPage().doesUserHaveAccessRightsForPage(getAnalyticsSettingsPageName()) &&
                !getAnalyticsConfigurationService().isAdminNotified();
    }

    public String getAnalyticsNotificationText()
    {
        // The notice text follows the service's current enabled state.
        if (getAnalyticsConfigurationService().isEnabled())
        {
            return getMessages().getMessage("analytics-enabled-notification");
        }
        else
        {
            return getMessages().getMessage("analytics-disabled-notification");
        }
    }

    public void dismissAnalyticsNotification(final IRequestCycle cycle)
    {
        getAnalyticsConfigurationService().adminNotified();
    }

    public String getAnalyticsSettingsPageName()
    {
        // The page whose access rights showAnalyticsNotification checks.
        return "OptionsAdvanced";
    }

    public String getUserPagesMessage1()
    {
        // Fills the message's placeholder with the application name.
        return getMessages()
                .format("ui-tip.user-pages-desc.1", ApplicationInfo.getInstance().getApplicationName());
    }

    public String getTipsUrl()
    {
        return tipsConfiguration.getUrl();
    }


    /**
     * These four setters fill the fields used by the menu, tips and logo getters.
     */
    @Autowired
    public void setServerManager(final ServerManagerImpl serverManager)
    {
        this.serverManager = serverManager;
    }

    @Autowired
    public void setTransactionHelper(final TransactionHelper transactionHelper)
    {
        this.transactionHelper = transactionHelper;
    }

    @Autowired
    public void setTipsConfiguration(final TipsConfiguration configManager)
    {
        this.tipsConfiguration = configManager;
    }

    @Autowired
    public void setAdminUiCustomizer(final AdminUiCustomizer adminUiCustomizer)
    {
        this.adminUiCustomizer = adminUiCustomizer;
    }
}

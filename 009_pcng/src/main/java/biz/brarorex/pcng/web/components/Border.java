/*
 * Abstract Tapestry border wrapped around admin pages. It builds the browser title and content
 * heading, and lays out the main menu from a fixed, ordered table of section ids and their landing
 * pages. The menu is filtered by installed modules and config flags, and each entry is checked
 * against the current user's access rights. Every render sets no-cache and browser compatibility
 * headers. After the body has rendered, the border clears the page's error, status and warning
 * messages so each is shown once. It also handles admin logout and supplies branding images and
 * localized JavaScript strings.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.pages.LogoutRedirector;
import biz.brarorex.pcng.web.util.AdminBorderUtils;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class Border extends BaseComponent implements PageRenderListener {

    /**
     * Ordered pairs of section id and default page name. The order is the menu order, and the
     * table is filled once in the static block below.
     */
    private static final List<String[]> SECTIONS = new ArrayList<String[]>();

    private static final String SECTION_DASHBOARD = "dashboard";
    private static final String SECTION_USERS = "users";
    private static final String SECTION_GROUPS = "groups";
    private static final String SECTION_ACCOUNTS = "accounts";
    private static final String SECTION_PRINTERS = "printers";
    private static final String SECTION_EXT_DEVICES = "extdevices";
    private static final String SECTION_INTERNET = "internet";
    private static final String SECTION_REPORTS = "reports";
    private static final String SECTION_CARDS = "topupcards";
    private static final String SECTION_OPTIONS = "options";
    private static final String SECTION_LOGS = "logs";
    private static final String SECTION_ABOUT = "about";

    static {
        SECTIONS.add(new String[] { SECTION_DASHBOARD, "Dashboard" });
        SECTIONS.add(new String[] { SECTION_USERS, "UserList" });
        SECTIONS.add(new String[] { SECTION_GROUPS, "GroupList" });
        SECTIONS.add(new String[] { SECTION_ACCOUNTS, "AccountList" });
        SECTIONS.add(new String[] { SECTION_PRINTERS, "PrinterList" });
        SECTIONS.add(new String[] { SECTION_EXT_DEVICES, "DeviceList" });
        SECTIONS.add(new String[] { SECTION_INTERNET, "NetSettings" });
        SECTIONS.add(new String[] { SECTION_REPORTS, "ReportsUser" });
        SECTIONS.add(new String[] { SECTION_CARDS, "TopUpCardList" });
        SECTIONS.add(new String[] { SECTION_OPTIONS, "OptionsGeneral" });
        SECTIONS.add(new String[] { SECTION_LOGS, "ApplicationLog" });
        SECTIONS.add(new String[] { SECTION_ABOUT, "About" });
    }

    public abstract String[] getMenuSection();

    public abstract String getActiveSectionName();

    /**
     * Example: with active section "users" on a page whose title is "User Details" and detail
     * "jsmith", the result is the application name, then the "section-users" label, "User Details"
     * and "jsmith", joined by " : ". The section and detail parts are skipped when blank.
     */
    public String getPageTitle() {
        StringBuffer title = new StringBuffer();

        title.append(ApplicationInfo.getInstance().getApplicationName());

        if (StringUtils.isNotBlank(getActiveSectionName())) {
            title.append(" : ").append(getSectionLabel(getActiveSectionName()));
        }

        title.append(" : ").append(getPageTitle(getPage().getPageName()));

        if (StringUtils.isNotBlank(getContentTitleDetail())) {
            title.append(" : ").append(getContentTitleDetail());
        }
        return title.toString();
    }

    /**
     * getCacheParam is appended as a query string, so the logo URL changes whenever that value
     * does.
     */
    public String getLogoURL() {
        return "/images/header-logo.png?" + getCacheParam();
    }

    public abstract String getContentTitle();

    public abstract String getContentTitleDetail();

    /**
     * An explicit content title wins; otherwise the page's own title is used, with the detail
     * appended after ": " when present.
     */
    public String getContentTitleValue() {
        String content = getContentTitle();

        if (StringUtils.isBlank(content)) {
            content = getPageTitle(getPage().getPageName());
            if (StringUtils.isNotBlank(getContentTitleDetail())) {
                content = content + ": " + getContentTitleDetail();
            }
        }

        return content;
    }

    public boolean hasActiveSection() {
        return StringUtils.isNotBlank(getActiveSectionName());
    }

    public String getMenuSectionLabel() {
        // Element 0 is read as the section id, matching the layout of the SECTIONS pairs.
        return getSectionLabel(getMenuSection()[0]);
    }

    public String getSectionLabel(String sectionName) {
        // The message key is built from the lower-cased id, e.g. "users" becomes "section-users".
        return getMessage("section-" + sectionName.toLowerCase());
    }

    /**
     * Ids not listed below, such as "about" and any unknown name, are allowed. Matching here is
     * case-sensitive, unlike getSectionPage.
     */
    public boolean userCanAccessSection(String sectionName) {

        boolean enabled = true;
        AccessRightList usersRights = getPaperCutPage().getPaperCutVisit().getAccessRights();

        if (sectionName.equals(SECTION_DASHBOARD)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessDashboardSection);
        } else if (sectionName.equals(SECTION_USERS)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessUsersSection);
        } else if (sectionName.equals(SECTION_GROUPS)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessGroupsSection);
        } else if (sectionName.equals(SECTION_ACCOUNTS)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessSharedAccountSection);
        } else if (sectionName.equals(SECTION_PRINTERS)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessPrintersSection);
        } else if (sectionName.equals(SECTION_EXT_DEVICES)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessDevicesSection);
        } else if (sectionName.equals(SECTION_INTERNET)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessInternetSection);
        } else if (sectionName.equals(SECTION_REPORTS)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessReportsSection);
        } else if (sectionName.equals(SECTION_CARDS)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessCardsSection);
        } else if (sectionName.equals(SECTION_OPTIONS)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessOptionsSection);
        } else if (sectionName.equals(SECTION_LOGS)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessApplicationLogSection);
        }

        return enabled;
    }

    /**
     * Meant for an onclick handler: it shows the access-denied message in an alert and returns
     * false so the link is not followed. The message is escaped for a single-quoted JavaScript
     * string.
     */
    public String getAccessDeniedAlertJS() {
        StringBuilder sb = new StringBuilder();
        sb.append("alert('");
        sb.append(WebUtils.escapeForSingleQuotedJSString(
                ErrorAccessDenied.getGeneralAccessDeniedMsg(getPage().getRequestCycle())));
        sb.append("');");
        sb.append(" return false;");
        return sb.toString();
    }

    /**
     * Matches ignoring case and returns the section's default page; an unknown id throws
     * IllegalArgumentException rather than returning null.
     */
    public String getSectionPage(String sectionName) {

        for (String[] secDefn : SECTIONS) {
            if (secDefn[0].equalsIgnoreCase(sectionName)) {
                return secDefn[1];
            }
        }

        throw new IllegalArgumentException("Unknown section '" + sectionName + "'");
    }

    public String getPageTitle(String pageName) {
        // Fetches the named page from the request cycle only to read its title; the cast requires
        // that page to extend BasePaperCutPage.
        BasePaperCutPage page = (BasePaperCutPage) getPage().getRequestCycle().getPage(pageName);
        return page.getPageTitle();
    }

    public boolean isCurrentSectionActive() {
        // Marks a menu entry as current when its id equals the active section name, ignoring case.
        return getMenuSection()[0].equalsIgnoreCase(getActiveSectionName());
    }

    public IAsset getPageLogoAsset() {
        // Gives asset names such as "sectionLogo_printers"; an active section name must be set,
        // since it is lower-cased here.
        String assetName = "sectionLogo_" + getActiveSectionName().toLowerCase();
        return getAsset(assetName);
    }

    /**
     * Builds a new filtered list each call and leaves SECTIONS unchanged.
     */
    public List<String[]> getMenuSections() {
        List<String[]> sections = new ArrayList<String[]>(SECTIONS.size());

        for (String[] section : SECTIONS) {
            // Reference comparison matches here because section[0] holds the same constant
            // instances added in the static block. Internet is hidden without the net module;
            // printers and accounts are hidden without the print module.
            if (section[0] == SECTION_INTERNET && !getPaperCutPage().getPaperCutGlobal().hasNetModule()) continue;
            if (section[0] == SECTION_PRINTERS && !getPaperCutPage().getPaperCutGlobal().hasPrintModule()) continue;
            if (section[0] == SECTION_EXT_DEVICES
                    && !getConfigManager().getBoolean("ext-device.integration-enabled")) continue;
            if (section[0] == SECTION_ACCOUNTS && !getPaperCutPage().getPaperCutGlobal().hasPrintModule()) continue;
            if (section[0] == SECTION_CARDS
                    && !getConfigManager().getBoolean("topup-cards.enable")) continue;

            sections.add(section);
        }

        return sections;
    }

    /**
     * The logout is only written to the application log when a user is logged in; the redirect
     * happens either way.
     */
    public void logout(IRequestCycle cycle) {
        LogoutRedirector p = (LogoutRedirector) cycle.getPage("LogoutRedirector");
        Visit v = (Visit) getPage().getVisit();
        if (v.isLoggedIn()) {
            ApplicationLogManager alm = (ApplicationLogManager) ((Global) getPage().getGlobal())
                    .getBean("applicationLogManager");
            alm.logInfo(getClass(), "AdminUserLoggedOut", new String[] { v.getUserName() });
        }
        p.doLogout(LoginType.Admin);
    }

    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        BasePaperCutPage p = (BasePaperCutPage) getPaperCutPage();
        // Messages are cleared only after the body has rendered them; clearing first would hide
        // them, and not clearing would repeat them on the next page.
        super.renderComponent(writer, cycle);
        p.clearErrorMessages();
        p.clearStatusMessages();
        p.clearWarningMessages();
    }

    public void pageBeginRender(PageEvent event) {
        // These headers are set at the start of every page render.
        WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
        WebUtils.setIECompatabilityHeaders(event.getRequestCycle().getRequestContext().getRequest(), event
                .getRequestCycle().getRequestContext().getResponse());
    }

    public IRender getHeaderDelegate() {
        return AdminBorderUtils.getHeaderDelegate();
    }

    public boolean hasBrandingHeaderImage() {
        return CustomContent.hasAdminBrandingHeaderImage();
    }

    public String getBrandingHeaderImagePath() {
        return CustomContent.getAdminBrandingHeaderImagePath();
    }

    public boolean hasBrandingMainHeaderImage() {
        return CustomContent.hasAdminBrandingMainHeaderImage();
    }

    public boolean isPaperCutBrand() {
        return ApplicationInfo.getInstance().isPaperCutBrand();
    }

    public String getBrandingMainHeaderImagePath() {
        return CustomContent.getAdminBrandingMainHeaderImagePath();
    }

    /**
     * Creates window.messages only if it is missing, so entries defined by other scripts are kept.
     * The unsaved-changes text is escaped for a single-quoted string.
     */
    public String getJsMessages() {
        StringBuilder sb = new StringBuilder();
        sb.append("<script type=\"text/javascript\">");
        sb.append("if (!window.messages) window.messages = {};");
        sb.append("messages.dirtyFormWarning = '").append(
                WebUtils.escapeForSingleQuotedJSString(getMessage("msg-unsaved-changes"))).append("';");
        sb.append("</script>");
        return sb.toString();
    }

}

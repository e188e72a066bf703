/*
 * Builds the shared page frame for the user web tools: the navigation menu, the page and header
 * titles, the licence text, custom header and footer include files, stylesheets and head scripts.
 * The menu starts from a fixed list of section pages. Each section is then kept or dropped for the
 * current user by configuration flags, group membership, the print module and the server type.
 * Links from extension files, plugins, job ticketing and custom links are added after that.
 * pageBeginRender caches the UI customisation config that getCustomBgColor and getLogoSrc read, so
 * it must run before those getters. The nested NavLink holds either a named page or a URL, and it
 * can be parsed from a text line.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.component.web.UserUiStyle;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.jarrah.JarrahNav;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.jarrah.JarrahStatus;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.pages.LogoutRedirector;
import biz.brarorex.pcng.web.services.CustomContentAsset;
import biz.brarorex.pcng.web.util.BorderUtils;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.ScriptSets;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.asset.ExternalAsset;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tapestry calls pageBeginRender before rendering because the class implements PageRenderListener.
 * Subclasses supply getAdditionalLegacyScripts, whose entries are written into the page head.
 */
public abstract class UserBorder extends BaseBorder implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(UserBorder.class);

    private UserManager userManager;
    private GroupManager groupManager;
    private LicenseManager licenseManager;
    private UserUiStyle userUiStyle;
    /**
     * Null until pageBeginRender stores the current customisation config; it is refreshed on every
     * render.
     */
    private UserUiStyle.UserUiCustomConfig userUiConfig;
    private JarrahStatus jarrahStatus;
    private ScriptSets scriptSets;

    /**
     * Custom content file names looked up in the custom web directory. V3 header and footer are
     * returned as Optionals. For V2 against V1, the V2 file wins when both exist.
     */
    private static final String CUSTOM_HEADER_INC_V3 = "header3.inc";
    private static final String CUSTOM_FOOTER_INC_V3 = "footer3.inc";
    private static final String CUSTOM_CSS_V2 = "user2.css";
    private static final String CUSTOM_HEADER_INC_V2 = "header2.inc";
    private static final String CUSTOM_FOOTER_INC_V2 = "footer2.inc";
    private static final String CUSTOM_CSS_V1 = "user.css";
    private static final String CUSTOM_HEADER_INC_V1 = "header.inc";
    private static final String CUSTOM_FOOTER_INC_V1 = "footer.inc";

    /**
     * Comma-separated script paths. The value is split without a null check, so it must not be
     * null; an empty string yields no scripts.
     */
    public abstract String getAdditionalLegacyScripts();

    @Autowired
    public void setUserManager(final UserManager userManager) {
        this.userManager = userManager;
    }

    @Autowired
    public void setGroupManager(final GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    @Autowired
    public void setLicenseManager(final LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Autowired
    public void setUserUiStyle(final UserUiStyle userUiStyle) {
        this.userUiStyle = userUiStyle;
    }

    @Autowired
    public void setJarrahStatus(JarrahStatus jarrahStatus) {
        this.jarrahStatus = jarrahStatus;
    }

    @Autowired
    public void setScriptSets(final ScriptSets scriptSets) {
        this.scriptSets = scriptSets;
    }

    /**
     * A menu entry: a page link, named by _pageName with text filled in later, or a URL link with
     * its own text, target and optional data attribute.
     */
    public static class NavLink {
        /**
         * Chooses which of _pageName and _linkURL identifies the link; the other field stays null.
         */
        private boolean _pageLink;
        private String _pageName;
        private String _linkURL;
        private String _linkText;
        private boolean _selected;
        private String _target;
        private String _dataAttribute;

        public static NavLink createPageLink(final String pageName) {
            final NavLink link = new NavLink();
            link._pageName = pageName;
            link._pageLink = true;
            return link;
        }

        /**
         * Two-argument URL links open in the same frame by default ("_self").
         */
        public static NavLink createURLLink(final String url, final String text) {
            final NavLink link = new NavLink();
            link._linkURL = url;
            link._linkText = text;
            link._pageLink = false;
            link._target = "_self";
            return link;
        }

        public static NavLink createURLLink(final String url, final String text, final String target) {
            final NavLink link = new NavLink();
            link._linkURL = url;
            link._linkText = text;
            link._pageLink = false;
            link._target = target;
            return link;
        }


        /**
         * The extra data attribute value is set only through this factory; the job-ticketing link
         * below uses it.
         */
        public static NavLink createURLLink(final String url, final String text, final String target, final String dataAttribute ) {
            final NavLink link = new NavLink();
            link._linkURL = url;
            link._linkText = text;
            link._pageLink = false;
            link._target = target;
            link._dataAttribute = dataAttribute;
            return link;
        }

        public void setTarget(final String target) {
            _target = target;
        }

        public String getTarget() {
            return _target;
        }

        /**
         * Built from the page name, so it is only meaningful for page links.
         */
        public String getLinkID() {
            return "link" + _pageName;
        }

        public String getLinkText() {
            return _linkText;
        }

        public void setLinkText(final String linkText) {
            _linkText = linkText;
        }

        public String getPageName() {
            return _pageName;
        }

        public void setPageName(final String pageName) {
            _pageName = pageName;
        }

        public boolean isSelected() {
            return _selected;
        }

        public void setSelected(final boolean selected) {
            _selected = selected;
        }

        public String getLinkURL() {
            return _linkURL;
        }

        public boolean isPageLink() {
            return _pageLink;
        }

        public String getDataAttribute() { return _dataAttribute; }

        public String toSerializableString() {
            final StringBuilder sb = new StringBuilder();
            sb.append(isPageLink() ? getPageName() : getLinkURL());
            if (StringUtils.isNotBlank(getLinkText())) {
                sb.append("|");
                sb.append(getLinkText());
                if (StringUtils.isNotBlank(getTarget())) {
                    sb.append("|");
                    sb.append(getTarget());
                }
            }
            return sb.toString();
        }

        @Nullable
        public static NavLink valueOf(final String link, final IRequestCycle cycle) {
            if (link.startsWith("http://") || link.startsWith("https://")) {
                final String[] parts = link.split("\\s*\\|\\s*");
                if (parts.length == 1) {
                    return createURLLink(parts[0], parts[0]);
                } else if (parts.length == 2) {
                    return createURLLink(parts[0], parts[1]);
                } else if (parts.length == 3) {
                    return createURLLink(parts[0], parts[1], parts[2]);
                } else {
                    return null;
                }
            } else {
                try {
                    // The stored name comes from the resolved page rather than the raw line.
                    final IPage page = cycle.getPage(link);
                    return createPageLink(page.getPageName());
                } catch (final Exception e) {
                    logger.warn("Extension menu page does not exist: {}", link);
                    logger.error("Unable to load extension menu page: {}", e.getMessage(), e);
                    return null;
                }
            }
        } // end : valueOf(String, IRequestCycle)

    }    // end : class NavLink

    /**
     * Fixed order of the standard sections in the menu. getUserWebToolsNavLinks copies each entry
     * into a new NavLink, so per-request text and selection changes never touch this shared static
     * list.
     */
    private static final List<NavLink> SECTIONS = Lists.newArrayList();

    static {
        SECTIONS.add(NavLink.createPageLink("UserSummary"));
        SECTIONS.add(NavLink.createPageLink("UserSharedAccounts"));
        SECTIONS.add(NavLink.createPageLink("UserRates"));
        SECTIONS.add(NavLink.createPageLink("UserTopUpCards"));
        SECTIONS.add(NavLink.createPageLink("UserTransfer"));
        SECTIONS.add(NavLink.createPageLink("UserTransactions"));
        SECTIONS.add(NavLink.createPageLink("UserPrintLogs"));
        SECTIONS.add(NavLink.createPageLink("UserReleaseJobs"));
        SECTIONS.add(NavLink.createPageLink("UserOptions"));
        SECTIONS.add(NavLink.createPageLink("UserWebPrint"));
    }

    /**
     * Combines the application name with the title of the current page, for example "AppName : "
     * followed by the UserSummary title.
     */
    public String getPageTitle() {
        return ApplicationInfo.getInstance().getApplicationName() +
                " : " + getPageTitle(getPage().getPageName());
    }

    /**
     * Reads the licence without validation checks. A trial licence shows the application name
     * followed by the trial message with the days remaining. Otherwise the message names the
     * licensed organisation. Both results go through HTML sanitising.
     */
    public String getLicensedTo() {
        final LicenseManager.License license = this.licenseManager.getLicenceWithoutChecks();
        final String appName = ApplicationInfo.getInstance().getApplicationName();
        if (license.isTrialLicense()) {
            final int daysLeft = license.getDaysRemaining();
            return WebUtils.sanitizeHtmlContent(appName + format("licensed-to-trial", appName, daysLeft));
        } else {
            return WebUtils.sanitizeHtmlContent(format("licensed-to", appName, license.getOrganizationName()));
        }
    }

    /**
     * Picks the registration menu on the self-registration page and the full tools menu elsewhere.
     * Page links then get their title as text and are marked selected when they name the current
     * page, ignoring case. URL links keep their own text and are never marked here.
     */
    public List<NavLink> getNavLinks() {
        final List<NavLink> links;
        if (getPage().getPageName().equals("RegisterInternalUser")) {
            // Special navigation when a user self registers a user.
            links = getRegistrationNavLinks();
        } else {
            links = getUserWebToolsNavLinks();
        }

        for (final NavLink link : links) {
            if (link.isPageLink()) {
                link.setLinkText(getPageTitle(link.getPageName()));
                link.setSelected(link.getPageName().equalsIgnoreCase(getPage().getPageName()));
            }
        }

        return links;
    }

    /**
     * Converts each menu entry, in order, into a sitemap entry of the same kind, carrying text,
     * selection and, for URL links, the target.
     */
    public List<SitemapLink> getSitemapLinks() {
        List<NavLink> source = getNavLinks();
        List<SitemapLink> out = new ArrayList<>(source.size());
        for (NavLink n : source) {
            if (n.isPageLink())
                out.add(SitemapLink.page(n.getPageName(), n.getLinkText(), n.isSelected()));
            else
                out.add(SitemapLink.url(n.getLinkURL(), n.getLinkText(), n.getTarget(), n.isSelected()));
        }
        return out;
    }

    /**
     * On self-registration only two entries are shown: the registration page and a relative "user"
     * URL labelled with the login message.
     */
    private List<NavLink> getRegistrationNavLinks() {
        final List<NavLink> links = new ArrayList();
        links.add(NavLink.createPageLink("RegisterInternalUser"));
        links.add(NavLink.createURLLink("user", getMessage("login")));
        return links;
    } // end : getRegistrationNavLinks()

    /**
     * Copies the standard sections, drops those the user may not use, then appends extension,
     * job-ticketing and optional custom links. Each removal below is independent, so sections can
     * be reordered in SECTIONS without changing these rules.
     */
    private List<NavLink> getUserWebToolsNavLinks() {
        final List<NavLink> links = SECTIONS.stream()
                .map(section -> NavLink.createPageLink(section.getPageName()))
                .collect(Collectors.toCollection(ArrayList::new));
        // A null user, for example a visit whose user was deleted, returns an empty menu at once,
        // before any extension or plugin links are loaded.
        final User user = this.userManager.getUser(getPaperCutPage().getPaperCutVisit().getUserName());
        if (user == null) {
            logger.error("Cannot generate navigation links for deleted user: {}",
                    getPaperCutPage().getPaperCutVisit().getUserName());
            return Collections.emptyList();
        }

        boolean hasPrintModule = getPaperCutPage().getPaperCutGlobal().hasPrintModule();
        boolean isSite = ServerConfig.getInstance().getServerType().isSite();

        // On a site server the menu is always empty; the extension, job-ticketing and custom links
        // appended below are skipped too.
        if (isSite) {
            // A site server shows no navigation links at all
            links.clear();
            return links;
        } else /* isn't site*/ {
            // We'll remove some if no access.
            for (final Iterator<NavLink> iter = links.iterator(); iter.hasNext(); ) {
                final NavLink link = iter.next();
                // Rates, transactions and top-up cards each depend on a single boolean setting.
                if (link.getPageName().equalsIgnoreCase("UserRates") &&
                        !getConfigManager().getBoolean("user.rates.enable")) {
                    iter.remove();
                } else if (link.getPageName().equalsIgnoreCase("UserTransactions") &&
                        !getConfigManager().getBoolean("user.balance-info.enable")) {
                    iter.remove();
                } else if (link.getPageName().equalsIgnoreCase("UserTopUpCards") &&
                        !getConfigManager().getBoolean("topup-cards.enable")) {
                    iter.remove();
                } else if (link.getPageName().equalsIgnoreCase("UserTransfer")) {
                    if (!getConfigManager().getBoolean("user.transfers.enable")) {
                        iter.remove();
                    } else if (getConfigManager().getBoolean("user.transfers.enable-limit-group")) {
                        final String limitGroup = getConfigManager().getString(
                                "user.transfers.limit-group");
                        if (!user.getGroups().contains(this.groupManager.getGroup(limitGroup))) {
                            iter.remove();
                        }
                    }
                } else if (link.getPageName().equalsIgnoreCase("UserReleaseJobs")) {
                    if (!hasPrintModule || !getConfigManager().getBoolean("user.release-station.enable")) {
                        iter.remove();
                    } else if (getConfigManager().getBoolean("user.release-station.enable-limit-group")) {
                        final String limitGroup = getConfigManager().getString(
                                "user.release-station.limit-group");
                        if (!user.getGroups().contains(this.groupManager.getGroup(limitGroup))) {
                            iter.remove();
                        }
                    }
                } else if (link.getPageName().equals("UserPrintLogs") && !hasPrintModule) {
                    iter.remove();
                } else if (link.getPageName().equals("UserSharedAccounts")) {
                    if (!hasPrintModule) {
                        iter.remove();
                    } else if (!getConfigManager().getBoolean("user.shared-accounts.enable")) {
                        iter.remove();
                    } else {
                        final PrintAccountSelectionModeEnum selectionMode = user.getAttributes().getEnum(
                                "print-account-selection-mode",
                                PrintAccountSelectionModeEnum.class,
                                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                        if (selectionMode != PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP &&
                                selectionMode != PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
                            iter.remove();
                        }
                    }
                } else if (link.getPageName().equals("UserOptions")) {
                    final boolean canChangePIN = getConfigManager().getBoolean("user.can-change-card-pin")
                            && getConfigManager().getBoolean("ext-device.integration-enabled");
                    final boolean canChangeCardNumber = getConfigManager().getBoolean("user.can-change-card-id");
                    final boolean canViewEmailAddress = false;
                    boolean canChangePassword = false;
                    if (getConfigManager().getBoolean("internal-users.enable") && getConfigManager().getBoolean("internal-users.user-can-change-password") &&
                            user.isInternal()) {
                        canChangePassword = getConfigManager().getBoolean("internal-users.enable");
                    }
                    if (!canChangePIN && !canChangePassword && !canViewEmailAddress && !canChangeCardNumber) {
                        iter.remove();
                    }
                } else if (link.getPageName().equals("UserWebPrint")) {
                    if (!hasPrintModule || !getConfigManager().getBoolean("user.web-print.enable")) {
                        iter.remove();
                    } else if (getConfigManager().getBoolean("user.web-print.enable-limit-groups")) {
                        final String limitGroup = getConfigManager().getString("user.web-print.limit-groups");
                        if (!userManager.isUserMemberOfGroup(user, limitGroup)) {
                            iter.remove();
                        }
                    }
                }
            } // end : for()
        } // end : else isn't site

        // Appended entries are not filtered by the loop above. Order is extension links, then job
        // ticketing, then custom links when enabled.
        links.addAll(getExtensionLinks());
        links.addAll(getJarrahNavLinks(user));

        if (getConfigManager().getBoolean("user.web.custom-links.enabled")) {
            links.addAll(
                    WebUtils.getCustomNavLinks(user, getConfigManager(), getPage().getRequestCycle())
            );
        }

        return links;
    } // end : getUserWebToolsNavLinks()

    /**
     * Returns at most one link, and only when the job-ticketing service is running and the user
     * has access. The configured override text replaces the default message when it is non-empty.
     * The PRINT_ROOM code is carried as the data attribute.
     */
    private List<NavLink> getJarrahNavLinks(User user) {
        List<NavLink> links = new ArrayList();
        if (this.jarrahStatus.isRunning() && this.jarrahStatus.userAccessEnabled(user)) {
            String overRideBtnText = getConfigManager().getString("user.job-ticketing.override-button-display-name");
            NavLink newLink = NavLink.createURLLink("job-ticketing", StringUtils.isEmpty(overRideBtnText) ? getMessage("job-ticketing") : overRideBtnText,
                    "_self", JarrahNav.JarrahNavType.PRINT_ROOM.getCode());
            links.add(newLink);
        }
        return links;
    } // end : getJarrahNavLinks

    /**
     * Collects extension links from "*.user-links" files first, then from plugin page lists. A
     * single page-name set is shared across both, so a page named in a file and again by a plugin
     * appears once.
     */
    private List<NavLink> getExtensionLinks() {
        /*
         * NOTE: We do a fresh reload of the menu/links on each load of every
         * page. This allows us to modify them as desired without needing to
         * restart the application.
         */
        // First we process the files "<extensionHome>/xxxx.user-links"
        final List<NavLink> links = new ArrayList();
        final String extensionHome = ServerConfig.getInstance().getExtensionHome();
        final File extHome = new File(extensionHome);
        // File.listFiles returns null when the extension home is missing or is not a directory;
        // the loop condition guards against that. Matching on the extension ignores case, so
        // "MENU.USER-LINKS" is read as well.
        final File[] menuFiles = extHome.listFiles((file) -> !file.isDirectory() && file.getName().toLowerCase().endsWith(".user-links"));
        final Set<String> pages = new HashSet();
        for (int i = 0; menuFiles != null && i < menuFiles.length; i++) {
            final File extMenuFile = menuFiles[i];
            logger.debug("Loading menus from file: {}", extMenuFile.getAbsolutePath());
            if (extMenuFile.exists() && extMenuFile.isFile() && extMenuFile.canRead()) {
                try (
                        final BufferedReader reader = new BufferedReader(new FileReader(extMenuFile))
                ) {
                    String line = null;
                    // Each line is trimmed; blank lines and lines starting with "#" are skipped.
                    while ((line = reader.readLine()) != null) {
                        line = StringUtils.trimToNull(line); // Skip all blank lines and lines with white space only.
                        if (line != null && !line.startsWith("#")) {
                            // Can contain page names or full URLs. With URLs we may also have the link target.
                            final NavLink newLink = NavLink.valueOf(line, this.getPage().getRequestCycle());
                            link(links, pages, newLink);
                        }
                    }
                } catch (final Exception e) {
                    logger.error("Problem reading extension user menus file: {}. {}",
                            extMenuFile.getAbsolutePath(), e.getMessage()
                    );
                }
            }
        }
        // Then add the pages from any UserLinkPlugin plugins
        final List<UserLinkPlugin> plugins = PluginManager.getInstance().getPlugins(UserLinkPlugin.class);
        final String username = this.getPaperCutPage().getPaperCutVisit().getUserName();
        for (final UserLinkPlugin plugin : plugins) {
            List<String> newPages = null;
            // Throwable is caught, so an error in one plugin only drops that plugin's pages, and
            // the remaining plugins still run.
            try {
                newPages = plugin.additionalPages(username);
            } catch (final Throwable t) {
                logger.error("Error occurred executing 'additionalPages' on plugin: {}. {}",
                        plugin, t.getMessage(), t);
            }
            if (newPages != null) {
                for (final String pageName : newPages) {
                    final NavLink newLink = NavLink.valueOf(pageName, this.getPage().getRequestCycle());
                    link(links, pages, newLink);
                }
            }
        }
        return links;
    } // end : getExtensionLinks()

    /**
     * Skips null entries and page links whose name was already added. URL links have no page name,
     * so duplicates among them are all kept.
     */
    private static void link(final List<NavLink> links, final Set<String> pages, @Nullable final NavLink newLink) {
        if (newLink != null) {
            if (StringUtils.isNotBlank(newLink.getPageName()) && pages.contains(newLink.getPageName())) {
                logger.debug("Already added page: {}", newLink.getPageName());
            } else {
                pages.add(newLink.getPageName());
                links.add(newLink);
            }
        }
    } // end : link()

    public String getHeaderTitle() {
        return ApplicationInfo.getInstance().getApplicationName();
    }

    /**
     * Only V2 and V1 headers count here; a V3 header is reported separately by getNewCustomHeader.
     */
    public boolean hasCustomHeader() {
        return CustomContent.fileExistsInWebDir(CUSTOM_HEADER_INC_V2) || CustomContent.fileExistsInWebDir(CUSTOM_HEADER_INC_V1);
    }

    public boolean hasCustomFooter() {
        return CustomContent.fileExistsInWebDir(CUSTOM_FOOTER_INC_V2) || CustomContent.fileExistsInWebDir(CUSTOM_FOOTER_INC_V1);
    }

    public Optional<File> getNewCustomFooter() {
        return CustomContent.getExistingFileInWebDir(CUSTOM_FOOTER_INC_V3);
    }

    public Optional<File> getNewCustomHeader() {
        return CustomContent.getExistingFileInWebDir(CUSTOM_HEADER_INC_V3);
    }

    public boolean isResponsiveStyleEnabled() {
        return getConfigManager().getBoolean("user.web.responsive-style.enabled");
    }

    /**
     * Returns the V2 header when present, and otherwise the V1 path even if that file is absent,
     * so callers should check hasCustomHeader first.
     */
    public File getCustomHeader() {
        final File file;
        if (CustomContent.fileExistsInWebDir(CUSTOM_HEADER_INC_V2)) {
            file = new File(CustomContent.getCustomWebDir(), CUSTOM_HEADER_INC_V2);
        } else {
            file = new File(CustomContent.getCustomWebDir(), CUSTOM_HEADER_INC_V1);
        }
        return file;
    }

    /**
     * Same V2-then-V1 choice as getCustomHeader, for the footer.
     */
    public File getCustomFooter() {
        final File file;
        if (CustomContent.fileExistsInWebDir(CUSTOM_FOOTER_INC_V2)) {
            file = new File(CustomContent.getCustomWebDir(), CUSTOM_FOOTER_INC_V2);
        } else {
            file = new File(CustomContent.getCustomWebDir(), CUSTOM_FOOTER_INC_V1);
        }
        return file;
    }

    /**
     * Any V1 custom file (header.inc, footer.inc or user.css) switches the base stylesheet to
     * user.css. With none of them the result is user2.css. For example, a lone footer.inc gives
     * user.css.
     */
    public String getBaseUserCSSFileName() {
        String fileName = CUSTOM_CSS_V2;
        if (CustomContent.fileExistsInWebDir(CUSTOM_HEADER_INC_V1) ||
                CustomContent.fileExistsInWebDir(CUSTOM_FOOTER_INC_V1) ||
                CustomContent.fileExistsInWebDir(CUSTOM_CSS_V1)) {
            fileName = CUSTOM_CSS_V1;
        }

        return fileName;
    }

    /**
     * Logout is delegated to the LogoutRedirector page as a user-tools logout.
     */
    public void logout(final IRequestCycle cycle) {
        final LogoutRedirector redirector = (LogoutRedirector) cycle.getPage("LogoutRedirector");
        redirector.doLogout(LoginType.User);
    }

    /**
     * Stylesheets in cascade order: base, override, refresh, then responsive when enabled. A
     * custom user3.css comes last so its rules take precedence. The cache serial is appended as a
     * query string, so a new serial makes browsers fetch fresh copies of the fixed sheets.
     */
    public List<IAsset> getStyleSheets() {
        final ApplicationInfo info = ApplicationInfo.getInstance();
        final String verParam = "?" + info.getCacheSerial();
        final List<IAsset> list = new ArrayList<>(3);
        list.add(new ExternalAsset("/css/" + getBaseUserCSSFileName() + verParam, null));
        list.add(new ExternalAsset("/css/user-override.css" + verParam, null));
        list.add(new ExternalAsset("/css/user-refresh.css" + verParam, null));

        if (getConfigManager().getBoolean("user.web.responsive-style.enabled")) {
            list.add(new ExternalAsset("/css/responsive.css" + verParam, null));
        }

        // User tools can have a custom user3.css file that goes at the end after all
        // other style sheets.
        CustomContentAsset asset = null;
        if (CustomContent.fileExistsInWebDir("user3.css")) {
            asset = new CustomContentAsset("user3.css");
        }

        if (asset != null) {
            list.add(asset);
        }
        return list;
    }

    @Override
    public void pageBeginRender(final PageEvent event) {
        this.userUiConfig = userUiStyle.getCustomizationConfig();
        // Ensure this page is not cached by the browser
        WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
    }

    /**
     * Renders the head content: favicon link, IE compatibility meta tag, jQuery UI and dropzone
     * styles, the cache-parameter script, and then script tags in a fixed order. That order is the
     * user UI set, then the subclass's legacy scripts, then the RequireJS set.
     */
    public IRender getHeaderDelegate() {
        return (writer, cycle) -> {
            final String ls = System.lineSeparator();

            writer.beginEmpty("link");
            writer.attribute("rel", "shortcut icon");
            writer.attribute("href", "images/icons3/favicon.ico");
            writer.attribute("type", "image/vnd.microsoft.icon");
            writer.print(ls);

            writer.beginEmpty("meta");
            writer.attribute("http-equiv", "X-UA-Compatible");
            writer.attribute("content", "IE=Edge");
            writer.print(ls);

            writer.printRaw(BorderUtils.getStyleTag("/js/jquery/themes/custom-theme/jquery-ui-1.12.1.custom.min.css"));
            writer.printRaw(BorderUtils.getStyleTag("/css/dropzone/basic.css"));
            writer.printRaw(BorderUtils.generateCacheParamJS());

            scriptSets.userUI().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));

            parseScriptsList(getAdditionalLegacyScripts()).forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));

            scriptSets.userUI_requireJs().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));

        };
    }

    /**
     * Splits on commas, trims and drops blanks; " a.js, ,b.js " gives ["a.js", "b.js"].
     */
    private List<String> parseScriptsList(final String scriptList) {
        return Arrays.stream(scriptList.split(",")).map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * An empty string means no custom header colour is configured.
     */
    public String getCustomBgColor() {
        return this.userUiConfig.getHeaderBackgroundColor().orElse("");
    }

    /**
     * Falls back to the bundled header logo when no custom logo is configured.
     */
    public String getLogoSrc() {
        return this.userUiConfig.getLogoSrc().orElse("/images/user/header-logo3.png");
    }

} // end : class UserBorder

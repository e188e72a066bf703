/*
 * Builds the frame of the user web pages: the window title, the navigation menu, stylesheets,
 * custom header and footer files, head tags and the page's messages. The menu starts from a fixed
 * list of section pages and drops those ruled out by configuration, licensed modules, or the
 * user's groups and attributes. It then appends links from extension files and plugins and, if
 * enabled, configured custom links. getNavLinks finally labels each page link with its page's
 * title and marks the current one. NavLink holds one menu entry, either a page link or a URL link,
 * and parses the one-line text form used in extension files.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.pages.LogoutRedirector;
import biz.brarorex.pcng.web.services.CustomContentAsset;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.asset.ExternalAsset;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

@DefaultAnnotation(Nonnull.class)
public abstract class UserBorder extends BaseComponent implements PageRenderListener {

  private static final Log logger = LogFactory.getLog(UserBorder.class);

  /**
   * Abstract accessors; the framework supplies their implementations when it enhances this
   * component class.
   */
  public abstract GroupManager getGroupManager();

  public abstract UserManager getUserManager();

  /**
   * The v2 file names are preferred for custom CSS, header and footer, and the v1 names are the
   * fallback. The presence of any v1 file also switches the base stylesheet to user.css, as
   * getBaseUserCSSFileName shows.
   */
  private static final String CUSTOM_CSS_V2 = "user2.css";
  private static final String CUSTOM_HEADER_INC_V2 = "header2.inc";
  private static final String CUSTOM_FOOTER_INC_V2 = "footer2.inc";
  private static final String CUSTOM_CSS_V1 = "user.css";
  private static final String CUSTOM_HEADER_INC_V1 = "header.inc";
  private static final String CUSTOM_FOOTER_INC_V1 = "footer.inc";

  /**
   * Section pages of the user menu in display order. These shared instances serve only as
   * templates: getUserWebToolsNavLinks copies each one, because getNavLinks sets text and
   * selection on the links it returns, which would otherwise change this static list for every
   * request.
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
    SECTIONS.add(NavLink.createPageLink("UserNetLogs"));
    SECTIONS.add(NavLink.createPageLink("UserReleaseJobs"));
    SECTIONS.add(NavLink.createPageLink("UserOptions"));
    SECTIONS.add(NavLink.createPageLink("UserWebPrint"));
  }

  /**
   * @return the title of the current page
   */
  public String getPageTitle() {
    // For example, an application named X on a page titled Summary gives "X : Summary".
    StringBuffer title = new StringBuffer();
    title.append(ApplicationInfo.getInstance().getApplicationName());
    title.append(" : ");
    title.append(getPageTitle(getPage().getPageName()));
    return title.toString();
  }

  public List<NavLink> getNavLinks() {
    List<NavLink> links;

    // The registration menu is used only on the RegisterInternalUser page; every other page gets
    // the filtered user menu.
    if (getPage().getPageName().equals("RegisterInternalUser")) {
      links = getRegistrationNavLinks();
    } else {
      links = getUserWebToolsNavLinks();
    }

    // Only page links are labelled here; URL links such as the login link, extension URLs and
    // custom links keep the text set when they were built. Selection compares names ignoring case,
    // so a current page named usersummary would still select UserSummary.
    for (NavLink link : links) {
      if (link.isPageLink()) {
        link.setLinkText(getPageTitle(link.getPageName()));
        link.setSelected(link.getPageName().equalsIgnoreCase(getPage().getPageName()));
      }
    }

    return links;
  }

  /**
   * Two entries: the registration page itself and a URL link with the relative path user, labelled
   * with the login message.
   */
  private List<NavLink> getRegistrationNavLinks() {
    List<NavLink> links = new ArrayList<NavLink>();

    links.add(NavLink.createPageLink("RegisterInternalUser"));
    links.add(NavLink.createURLLink("user", getMessage("login")));

    return links;
  }

  /**
   * @return the nav links available to the current user in the user web tools
   */
  private List<NavLink> getUserWebToolsNavLinks() {
    // Fresh copies of the section templates, so removals and later label changes touch only this
    // request's list.
    List<NavLink> l = new ArrayList<NavLink>();
    for (NavLink section : SECTIONS) {
      l.add(NavLink.createPageLink(section.getPageName()));
    }
    // The logged-in user is looked up once here and used by the group and attribute checks below.
    User user = getUserManager().getUser(getPaperCutPage().getPaperCutVisit().getUserName());

    // Without the print module, shared accounts, print logs, release jobs and web print are
    // dropped; without the net module, net logs are dropped.
    boolean hasPrintModule = getPaperCutPage().getPaperCutGlobal().hasPrintModule();
    boolean hasNetModule = getPaperCutPage().getPaperCutGlobal().hasNetModule();

    // Removal goes through the iterator, because removing from the list inside a for-each loop
    // would throw ConcurrentModificationException. Each branch removes the link and continues as
    // soon as one check fails; links with no branch, such as UserSummary, always stay.
    Iterator<NavLink> iter = l.iterator();
    while (iter.hasNext()) {
      NavLink link = iter.next();

      if (link.getPageName().equalsIgnoreCase("UserRates")) {
        if (!getConfigManager().getBoolean("user.rates.enable")) {
          iter.remove();
          continue;
        }
      } else if (link.getPageName().equalsIgnoreCase("UserTransactions")) {
        if (!getConfigManager().getBoolean("user.balance-info.enable")) {
          iter.remove();
          continue;
        }
      } else if (link.getPageName().equalsIgnoreCase("UserTopUpCards")) {
        if (!getConfigManager().getBoolean("topup-cards.enable")) {
          iter.remove();
          continue;
        }
      } else if (link.getPageName().equalsIgnoreCase("UserTransfer")) {
        if (!getConfigManager().getBoolean("user.transfers.enable")) {
          iter.remove();
          continue;
        }

        // With the limit enabled, the link stays only if the user's groups contain the group named
        // by user.transfers.limit-group, as resolved by the group manager.
        if (getConfigManager().getBoolean("user.transfers.enable-limit-group")) {
          String limitGroup = getConfigManager().getString("user.transfers.limit-group");

          if (!user.getGroups().contains(getGroupManager().getGroup(limitGroup))) {
            iter.remove();
            continue;
          }
        }
      } else if (link.getPageName().equalsIgnoreCase("UserReleaseJobs")) {
        // Release jobs need both the print module and the release-station setting, then pass the
        // same optional group limit as transfers.
        if (!hasPrintModule || !getConfigManager().getBoolean("user.release-station.enable")) {
          iter.remove();
          continue;
        }

        if (getConfigManager().getBoolean("user.release-station.enable-limit-group")) {
          String limitGroup = getConfigManager().getString("user.release-station.limit-group");

          if (!user.getGroups().contains(getGroupManager().getGroup(limitGroup))) {
            iter.remove();
            continue;
          }
        }
      } else if (link.getPageName().equals("UserPrintLogs")) {
        if (!hasPrintModule) {
          iter.remove();
          continue;
        }
      } else if (link.getPageName().equals("UserSharedAccounts")) {
        if (!hasPrintModule) {
          iter.remove();
          continue;
        }

        if (!getConfigManager().getBoolean("user.shared-accounts.enable")) {
          iter.remove();
          continue;
        } else {
          // Reads the user's print-account-selection-mode attribute, defaulting to automatic
          // charging to the personal account when unset. Shared accounts are shown only for the
          // two popup modes, so a user left on the default never sees this section.
          PrintAccountSelectionModeEnum selectionMode =
              (PrintAccountSelectionModeEnum) user
                  .getAttributes()
                  .getEnum(
                      "print-account-selection-mode",
                      PrintAccountSelectionModeEnum.class,
                      PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

          if ((selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP)
              || selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
            // Good
          } else {
            iter.remove();
          }
          continue;
        }
      } else if (link.getPageName().equals("UserNetLogs")) {
        if (!hasNetModule) {
          iter.remove();
          continue;
        }
      } else if (link.getPageName().equals("UserOptions")) {
        // Options stay if the user may change a card PIN, or may change a password. A password
        // change requires internal users to be enabled, password changes to be allowed, and this
        // user to be internal.
        boolean canChangePIN = getConfigManager().getBoolean("user.can-change-card-pin");
        boolean canChangePassword = false;
        if (getConfigManager().getBoolean("internal-users.enable")
            && getConfigManager().getBoolean("internal-users.user-can-change-password")
            && user.isInternal()) {
          canChangePassword = true;
        }

        if (!canChangePIN && !canChangePassword) {
          iter.remove();
          continue;
        }
      } else if (link.getPageName().equals("UserWebPrint")) {
        if (!hasPrintModule || !getConfigManager().getBoolean("user.web-print.enable")) {
          iter.remove();
          continue;
        }

        // Unlike the transfer and release-station limits, membership here is checked by the user
        // manager straight from the group name.
        if (getConfigManager().getBoolean("user.web-print.enable-limit-groups")) {
          String limitGroup = getConfigManager().getString("user.web-print.limit-groups");
          if (!getUserManager().isUserMemberOfGroup(user, limitGroup)) {
            iter.remove();
            continue;
          }
        }
      }
    }

    // Add Extension Links
    l.addAll(getExtensionLinks());

    // Custom links
    if (getConfigManager().getBoolean("user.web.custom-links.enabled")) {
      // Extension links, then configured custom links, follow the sections in that order; none of
      // the checks above apply to them.
      l.addAll(WebUtils.getCustomNavLinks(user, getConfigManager(), getPage().getRequestCycle()));
    }

    return l;
  }

  /**
   * Returns the page title of the supplied page.
   */
  public String getPageTitle(String pageName) {
    // Loads the named page from the request cycle and asks it for its title, so every section link
    // is labelled by its target page; the page must be a BasePaperCutPage.
    BasePaperCutPage page = (BasePaperCutPage) getPage().getRequestCycle().getPage(pageName);
    return page.getPageTitle();
  }

  /**
   * Collects links from .user-links files in the extension home, then from UserLinkPlugin plugins,
   * keeping the first link for each page name. URL links carry no page name and so are never
   * treated as duplicates.
   */
  public List<NavLink> getExtensionLinks() {
    List<NavLink> links = new ArrayList<NavLink>();

    // Add NavLinks from extension
    String extensionHome = ServerConfig.getInstance().getExtensionHome();
    File extHome = new File(extensionHome);

    // Accepts entries whose name ends in .user-links in any letter case, e.g. Reports.USER-LINKS,
    // and refuses directories even with that suffix. The order listFiles returns is not defined,
    // so which file wins a duplicate page can vary.
    File[] menuFiles = extHome.listFiles(new FileFilter() {
      public boolean accept(File file) {
        if (file.isDirectory()) {
          return false;
        } else if (file.getName().toLowerCase().endsWith(".user-links")) {
          return true;
        }
        return false;
      }
    });

    // Deal with unique link pages
    Set<String> pages = new HashSet<String>();

    // listFiles returns null when the extension home is not a directory or cannot be read; the
    // null test in the loop condition then yields no file links.
    for (int i = 0; (menuFiles != null) && (i < menuFiles.length); i++) {
      File extMenuFile = menuFiles[i];

      if (logger.isDebugEnabled()) {
        logger.debug("Loading menus from file: " + extMenuFile.getAbsolutePath());
      }

      // Files that vanished or became unreadable after listing are skipped without a message.
      if (extMenuFile.exists() && extMenuFile.isFile() && extMenuFile.canRead()) {
        BufferedReader reader = null;
        try {
          reader = new BufferedReader(new FileReader(extMenuFile));

          String line;
          while ((line = reader.readLine()) != null) {
            // Each line is trimmed, and blank lines and lines starting with # are ignored. The
            // rest go to NavLink.valueOf, which returns null for lines it cannot turn into a link.
            line = StringUtils.trimToNull(line);

            if (line != null && !line.startsWith("#")) {
              NavLink newLink = NavLink.valueOf(line, getPage().getRequestCycle());
              if (newLink != null) {

                // Check to see if page has already been added
                if (StringUtils.isNotBlank(newLink.getPageName()) && pages.contains(newLink.getPageName())) {
                  logger.debug("Already added page: " + newLink.getPageName());
                  continue;
                }

                pages.add(newLink.getPageName());
                links.add(newLink);
              }
            }
          }
        } catch (Exception e) {
          // Any failure reading or parsing a file is logged and ends that file only; links already
          // taken from it stay, and the next file is still read.
          logger.error("Problem reading extension user menus file: " + extMenuFile.getAbsolutePath() + ". " + e.getMessage());
        } finally {
          // Closes the reader whether or not reading failed.
          IOUtils.closeQuietly(reader);
        }
      }
    }

    // Add any plugins
    List<UserLinkPlugin> plugins = PluginManager.getInstance().getPlugins(UserLinkPlugin.class);
    // Plugins are asked for each user by name, so the pages they add can depend on who is logged
    // in.
    String username = getPaperCutPage().getPaperCutVisit().getUserName();
    for (UserLinkPlugin plugin : plugins) {

      List<String> newPages = null;

      try {
        // Throwable is caught so a failing plugin is logged and skipped while the others still
        // run; newPages then stays null.
        newPages = plugin.additionalPages(username);
      } catch (Throwable t) {
        logger.error("Error occurred executing 'additionalPages' on plugin: " + plugin + ". " + t.getMessage(), t);
      }

      if (newPages != null) {
        for (String pageName : newPages) {
          NavLink newLink = NavLink.valueOf(pageName, getPage().getRequestCycle());
          if (newLink != null) {

            // Check to see if page has already been added
            if (StringUtils.isNotBlank(newLink.getPageName()) && pages.contains(newLink.getPageName())) {
              logger.debug("Already added page: " + newLink.getPageName());
              continue;
            }

            // This is the same page set the file links filled, so a page already listed in a file
            // is not added again by a plugin.
            pages.add(newLink.getPageName());
            links.add(newLink);
          }
        }
      }
    }

    return links;
  }

  /**
   * @return a name for the header.
   */
  public String getHeaderTitle() {
    return ApplicationInfo.getInstance().getApplicationName();
  }

  /**
   * @return true if there is a custom header
   */
  public boolean hasCustomHeader() {
    return CustomContent.fileExists(CUSTOM_HEADER_INC_V2) || CustomContent.fileExists(CUSTOM_HEADER_INC_V1);
  }

  /**
   * @return true if there is a custom footer
   */
  public boolean hasCustomFooter() {
    return CustomContent.fileExists(CUSTOM_FOOTER_INC_V2) || CustomContent.fileExists(CUSTOM_FOOTER_INC_V1);
  }

  /**
   * @return the custom header to render
   */
  public File getCustomHeader() {
    File file = null;
    // Prefers header2.inc and otherwise returns the header.inc path without checking that it
    // exists; hasCustomHeader tells whether either file is present.
    if (CustomContent.fileExists(CUSTOM_HEADER_INC_V2)) {
      file = new File(CustomContent.getCustomDir(), CUSTOM_HEADER_INC_V2);
    } else {
      file = new File(CustomContent.getCustomDir(), CUSTOM_HEADER_INC_V1);
    }
    return file;
  }

  /**
   * @return the custom footer to render
   */
  public File getCustomFooter() {
    File file = null;
    // Same choice as the header: footer2.inc if present, else the footer.inc path, unchecked.
    if (CustomContent.fileExists(CUSTOM_FOOTER_INC_V2)) {
      file = new File(CustomContent.getCustomDir(), CUSTOM_FOOTER_INC_V2);
    } else {
      file = new File(CustomContent.getCustomDir(), CUSTOM_FOOTER_INC_V1);
    }
    return file;
  }

  /**
   * @return Returns the name of the base user CSS file.
   */
  public String getBaseUserCSSFileName() {
    String fileName = CUSTOM_CSS_V2;
    // Any v1 custom file, whether header, footer or CSS, selects user.css as the base stylesheet.
    // Only when none exist is user2.css used, even if no v2 file exists either.
    if (CustomContent.fileExists(CUSTOM_HEADER_INC_V1)
        || CustomContent.fileExists(CUSTOM_FOOTER_INC_V1)
        || CustomContent.fileExists(CUSTOM_CSS_V1)) {
      fileName = CUSTOM_CSS_V1;
    }
    return fileName;
  }

  /**
   * Executes a user logout.
   *
   * @param cycle the cycle
   */
  public void logout(IRequestCycle cycle) {
    // Logout is carried out by the LogoutRedirector page with the User login type.
    LogoutRedirector p = (LogoutRedirector) cycle.getPage("LogoutRedirector");
    p.doLogout(LoginType.User);
  }

  public List<IAsset> getStyleSheets() {
    ApplicationInfo info = ApplicationInfo.getInstance();
    // The cache serial goes in the query string, so a new serial gives new URLs and browsers fetch
    // fresh stylesheets instead of cached copies.
    String verParam = "?" + info.getCacheSerial();

    List<IAsset> list = new ArrayList<IAsset>(3);

    // Order sets CSS precedence: base, then user-override.css, then the custom file, so later
    // sheets win among rules of equal specificity.
    list.add(new ExternalAsset("/css/" + getBaseUserCSSFileName() + verParam, null));
    list.add(new ExternalAsset("/css/user-override.css" + verParam, null));

    // NB: If the v2 css file exists, only add it to the page. If it is missing add the v1 css file.
    IAsset customCSSAsset = null;
    if (CustomContent.fileExists(CUSTOM_CSS_V2)) {
      customCSSAsset = new CustomContentAsset(CUSTOM_CSS_V2);
    } else if (CustomContent.fileExists(CUSTOM_CSS_V1)) {
      customCSSAsset = new CustomContentAsset(CUSTOM_CSS_V1);
    }
    if (customCSSAsset != null) {
      list.add(customCSSAsset);
    }

    return list;
  }

  @Override
  public List<String> getStatusMessages() {
    // These accessors expose the page's own message lists so the border can render them.
    return getPaperCutPage().getStatusMessages();
  }

  @Override
  public List<String> getErrorMessages() {
    return getPaperCutPage().getErrorMessages();
  }

  @Override
  public List<String> getWarningMessages() {
    return getPaperCutPage().getWarningMessages();
  }

  public void pageBeginRender(PageEvent event) {
    // Headers must be set before the response body is written, hence at the start of page
    // rendering.
    WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
  }

  @Override
  protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
    BasePaperCutPage page = getPaperCutPage();

    // Messages are cleared only after the border and its body have rendered, so each one is shown
    // on this response only.
    super.renderComponent(writer, cycle);

    page.clearErrorMessages();
    page.clearStatusMessages();
    page.clearWarningMessages();
  }

  /**
   * @return header delegate for adding the icon and scripts to the header
   */
  public IRender getHeaderDelegate() {
    return new IRender() {
      public void render(IMarkupWriter writer, IRequestCycle cycle) {
        // Writes the favicon link, then the jQuery and common.js script tags with the cache
        // parameter appended; printRaw emits the tags unescaped.
        writer.beginEmpty("link");
        writer.attribute("rel", "shortcut icon");
        writer.attribute("href", "images/icons/favicon.ico");
        writer.attribute("type", "image/vnd.microsoft.icon");
        writer.print("\n");

        writer.printRaw("<script type=\"text/javascript\" src=\"/js/jquery/jquery-1.8.3.min.js?" + getCacheParam() + "\"></script>\n");
        writer.printRaw("<script type=\"text/javascript\" src=\"/js/common.js?" + getCacheParam() + "\"></script>\n");
      }
    };
  }

  /**
   * Data structure for the main nav.
   */
  public static class NavLink {

    /**
     * Page links use _pageName and get their text from getNavLinks; URL links use _linkURL,
     * _linkText and _target. _pageLink tells which set applies.
     */
    private boolean _pageLink;
    private String _pageName;
    private String _linkURL;
    private String _linkText;
    private boolean _selected;
    private String _target;

    public static NavLink createPageLink(String pageName) {
      NavLink link = new NavLink();
      link._pageName = pageName;
      link._pageLink = true;
      return link;
    }

    /**
     * With no target given, the link opens in the same window through _self.
     */
    public static NavLink createURLLink(String url, String text) {
      NavLink link = new NavLink();
      link._linkURL = url;
      link._linkText = text;
      link._pageLink = false;
      link._target = "_self";
      return link;
    }

    public static NavLink createURLLink(String url, String text, String target) {
      NavLink link = new NavLink();
      link._linkURL = url;
      link._linkText = text;
      link._pageLink = false;
      link._target = target;
      return link;
    }

    public void setTarget(String target) {
      this._target = target;
    }

    public String getTarget() {
      return _target;
    }

    /**
     * @return the linkID
     */
    public String getLinkID() {
      return "link" + _pageName;
    }

    /**
     * @return the linkText
     */
    public String getLinkText() {
      return _linkText;
    }

    /**
     * @param linkText the linkText to set
     */
    public void setLinkText(String linkText) {
      this._linkText = linkText;
    }

    /**
     * @return the pageName
     */
    public String getPageName() {
      return _pageName;
    }

    /**
     * @param pageName the pageName to set
     */
    public void setPageName(String pageName) {
      this._pageName = pageName;
    }

    /**
     * @return the selected
     */
    public boolean isSelected() {
      return _selected;
    }

    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {
      this._selected = selected;
    }

    public String getLinkURL() {
      return _linkURL;
    }

    public boolean isPageLink() {
      return _pageLink;
    }

    /**
     * Writes the URL or page name, then "|text" only when the text is not blank, then "|target"
     * only when both are set. For example, a URL link with text Help and target _blank gives the
     * URL followed by "|Help|_blank"; for URL links this is the form valueOf splits apart again.
     */
    public String toSerializableString() {
      StringBuilder sb = new StringBuilder();
      sb.append(isPageLink() ? getPageName() : getLinkURL());

      if (StringUtils.isNotBlank(getLinkText())) {
        sb.append("|").append(getLinkText());

        if (StringUtils.isNotBlank(getTarget())) {
          sb.append("|").append(getTarget());
        }
      }

      return sb.toString();
    }

    @CheckForNull
    public static NavLink valueOf(String link, IRequestCycle cycle) {
      if (link.startsWith("http://") || link.startsWith("https://")) {
        // Splits on "|" and drops whitespace around it. One part gives a link whose text is its
        // own URL, two give URL and text, and three add a target; four or more return null, so
        // such lines are skipped.
        String[] parts = link.split("\\s*\\|\\s*");

        if (parts.length == 1) {
          return NavLink.createURLLink(parts[0], parts[0]);
        } else if (parts.length == 2) {
          return NavLink.createURLLink(parts[0], parts[1]);
        } else if (parts.length == 3) {
          return NavLink.createURLLink(parts[0], parts[1], parts[2]);
        } else {
          return null;
        }
      }

      try {
        // getPage throws for an unknown page; the exception is logged and null is returned. The
        // link takes the name the loaded page reports.
        IPage page = cycle.getPage(link);
        return NavLink.createPageLink(page.getPageName());
      } catch (Exception e) {
        logger.warn("Extension menu page does not exist: " + link);
        logger.error("Unable to load extension menu page: " + e.getMessage(), e);
        return null;
      }
    }

  }

}

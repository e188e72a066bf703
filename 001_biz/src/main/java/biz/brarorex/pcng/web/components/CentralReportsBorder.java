/*
 * Provides the border for the Central Reports area, which has a status section and a reports
 * section. It builds the browser title, the heading and the breadcrumb trail from the active
 * section, optional parent pages and heading values. As a PageRenderListener it sets no-cache and
 * IE compatibility headers when rendering begins. It uses the session's unique id as the CSRF
 * token and hands logout to the LogoutRedirector page.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.CentralReportsStatus;
import biz.brarorex.pcng.web.pages.LogoutRedirector;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;

import java.net.URL;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class CentralReportsBorder extends BaseAdminBorder implements PageRenderListener {

  @Override
  public abstract String getActiveSectionName();

  @CheckForNull
  public abstract List<Breadcrumb> getParentPages();

  /**
   * @return the page's heading. If blank, the page's title will be used.
   */
  @CheckForNull
  public abstract String getPageHeading();

  @CheckForNull
  public abstract String getPageHeadingDetail();

  /**
   * Runs at the start of page rendering, before output is written, while response headers can
   * still be set.
   */
  public void pageBeginRender(final PageEvent event) {
    WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
    WebUtils.setIECompatibilityHeaders(
        event.getRequestCycle().getRequestContext().getRequest(),
        event.getRequestCycle().getRequestContext().getResponse());
  }

  /**
   * Requires the active section name to match a Section id, since the section label is looked up
   * from that Section. For the reports section on "ReportsUser", its default page, the page-title
   * part is left out, giving "App : <central-reports> : <reports label>" plus any detail.
   */
  @Override
  public String getPageTitle() {
    final StringBuilder title = new StringBuilder();
    title.append(getApplicationInfo().getApplicationName());

    title.append(" : ").append(getMessage("central-reports"));
    title.append(" : ").append(getSectionLabel(getActiveSection()));

    // If this is not the default page in the section we also append our page title.
    if (!getPage().getPageName().equals(getActiveSection().getDefaultPageName())) {
      title.append(" : ").append(getPaperCutPage().getPageTitle());
    }

    if (StringUtils.isNotBlank(getPageHeadingDetail())) {
      title.append(" : ").append(getPageHeadingDetail());
    }

    return title.toString();
  }

  /**
   * Returns a new mutable list of all sections, in declaration order (status, then reports).
   */
  public List<Section> getSections() {
    return Lists.newArrayList(Section.values());
  }

  public Section getActiveSection() {
    return Section.valueOfId(getActiveSectionName());
  }

  /**
   * Compares raw id strings, so an unmatched active name leaves every section inactive.
   */
  public boolean isSectionActive(final Section section) {
    return getActiveSectionName().equals(section.getId());
  }

  public String getSectionLabel(final Section section) {
    return getSectionLabel(section.getId());
  }

  /**
   * The trail starts with an absolute link to the section's default page, followed by any parent
   * pages. It ends with the current heading, whose null URL keeps it from rendering as a link. One
   * parent page therefore gives three crumbs.
   */
  public List<Breadcrumb> getBreadcrumbs() {
    final List<Breadcrumb> breadcrumbs = Lists.newArrayList();

    final Section section = getActiveSection();
    final URL url =
        WebUtils.getPageLinkAbsolute(
            getPage().getRequestCycle(), section.getDefaultPageName());
    final String label = getSectionLabel(section);
    breadcrumbs.add(new Breadcrumb(url, label));

    final List<Breadcrumb> parentPages = getParentPages();
    if (parentPages != null) {
      breadcrumbs.addAll(parentPages);
    }

    breadcrumbs.add(new Breadcrumb(null, getPageHeadingActual()));

    return breadcrumbs;
  }

  public String getHeaderLogoUrl() {
    // Appends the cache serial as the query string, so the logo URL changes whenever the serial
    // changes.
    return "/images/header-logo3.png?" + this.getCacheParam();
  }

  public IAsset getPageHeadingLogo() {
    // The asset name follows the section id, for example "sectionLogo_status" or
    // "sectionLogo_reports", so the component must declare an asset for each section.
    final String assetName = "sectionLogo_" + this.getActiveSection().getId();
    return this.getAsset(assetName);
  }

  /**
   * An explicit heading wins. Otherwise the page title is used, with the detail appended after ":
   * ".
   */
  public String getPageHeadingActual() {
    String heading = this.getPageHeading();
    if (StringUtils.isBlank(heading)) {
      heading = this.getPaperCutPage().getPageTitle();
      if (StringUtils.isNotBlank(this.getPageHeadingDetail())) {
        heading += ": " + this.getPageHeadingDetail();
      }
    }

    return heading;
  }

  public void logout(final IRequestCycle cycle) {
    // Redirect to an instance of the user logout page,
    // not to our instance (eg, don't getPageLink).
    final LogoutRedirector p =
        (LogoutRedirector) cycle.getPage(LogoutRedirector.class.getSimpleName());
    p.doLogout(LoginType.CentralReports);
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

  public String getBrandingMainHeaderImagePath() {
    return CustomContent.getAdminBrandingMainHeaderImagePath();
  }

  /** Should be used to decide whether PaperCut attribution should be displayed on the page. */
  public boolean isPaperCutBrand() {
    return ApplicationInfo.getInstance().isPaperCutBrand();
  }

  /** Returns application info to be used in the page. */
  public ApplicationInfo getApplicationInfo() {
    return ApplicationInfo.getInstance();
  }

  /**
   * Each id is matched against the active section name and also forms label keys such as
   * "section-status" and logo asset names.
   */
  public enum Section {
    STATUS("status", CentralReportsStatus.PAGE_NAME),
    REPORTS("reports", "ReportsUser");

    private final String _id;

    private final String _defaultPageName;

    Section(final String id, final String defaultPageName) {
      _id = id;
      _defaultPageName = defaultPageName;
    }

    public String getId() {
      return _id;
    }

    public String getDefaultPageName() {
      return _defaultPageName;
    }

    /**
     * Linear search over the values; an unknown or null id returns null.
     */
    @Nullable
    public static Section valueOfId(final String id) {
      for (Section section : values()) {
        if (section.getId().equals(id)) {
          return section;
        }
      }
      return null;
    }
  }

  /** The CSRF token chosen... this is session level. */
  @Override
  public String getCsrfToken() {
    return ((Visit) getPage().getVisit()).getSessionUniqueID();
  }
}

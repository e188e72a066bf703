/*
 * Abstract Tapestry border for central reports pages, driven by a two-entry Section enum that
 * pairs a section id with its landing page. It builds the browser title and a breadcrumb trail
 * from the active section, optional parent pages and the page heading. Each render begins by
 * setting no-cache and browser compatibility headers, and the page's messages are cleared once the
 * body has rendered. Logout goes through LogoutRedirector using the central reports login type.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.pages.CentralReportsStatus;
import biz.brarorex.pcng.web.pages.LogoutRedirector;
import biz.brarorex.pcng.web.util.AdminBorderUtils;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;

import java.net.URL;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class CentralReportsBorder extends BaseComponent implements PageRenderListener {
    
    public abstract String getActiveSectionName();
    
    /**
     * May be null; the breadcrumb trail then goes straight from the section to the current page.
     */
    @CheckForNull public abstract List<Breadcrumb> getParentPages();
    
    @CheckForNull public abstract String getPageHeading();
    
    @CheckForNull public abstract String getPageHeadingDetail();
    
    public void pageBeginRender(PageEvent event) {
        WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
        WebUtils.setIECompatabilityHeaders(event.getRequestCycle().getRequestContext().getRequest(), event
                .getRequestCycle().getRequestContext().getResponse());
    }
    
    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        BasePaperCutPage p = (BasePaperCutPage) getPaperCutPage();
        // Messages are cleared after the body has rendered them, so each is shown only once.
        super.renderComponent(writer, cycle);
        p.clearErrorMessages();
        p.clearStatusMessages();
        p.clearWarningMessages();
    }    
    
    /**
     * Requires the active section name to match a Section id, since the section's label and
     * default page are read without a null check. Example: on the status section's default page
     * the title ends with the status label; on any other page in that section the page title
     * follows it.
     */
    public String getPageTitle() {
        final StringBuilder title = new StringBuilder();
        
        title.append(getApplicationInfo().getApplicationName());
        
        title.append(" : ").append(getMessage("central-reports"));
        
        title.append(" : ").append(getSectionLabel(getActiveSection()));
        
        // The page's own title is added only when the current page is not the section's default
        // page.
        if (!getPage().getPageName().equals(getActiveSection().getDefaultPageName())) {
            title.append(" : ").append(getPaperCutPage().getPageTitle());
        }
        
        if (StringUtils.isNotBlank(getPageHeadingDetail())) {
            title.append(" : ").append(getPageHeadingDetail());
        }
        
        return title.toString();
    }
    

    public List<Section> getSections() {
        return Lists.newArrayList(Section.values());
    }
    
    public Section getActiveSection() {
        // Returns null when the name matches no Section id.
        Section activeSection = Section.valueOfId(getActiveSectionName());
        return activeSection;
    }
    
    public boolean isSectionActive(Section section) {
        // Calls equals on the active section name, so that name must be non-null.
        boolean active = getActiveSectionName().equals(section.getId());
        return active;
    }

    public String getSectionLabel(Section section) {
        String label = getMessage("section-" + section.getId().toLowerCase());
        return label;
    }
    
    /**
     * The first crumb links to the absolute URL of the section's default page, followed by any
     * parent pages. The last crumb is the current heading with a null URL, so it is not linked.
     */
    public List<Breadcrumb> getBreadcrumbs() {
        final List<Breadcrumb> breadcrumbs = Lists.newArrayList();
        
        final Section section = getActiveSection();
        
        final URL url = WebUtils.getPageLinkAbsolute(getPage().getRequestCycle(), section.getDefaultPageName());
        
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
        return "/images/header-logo.png?" + getCacheParam();
    }
    
    public IAsset getPageHeadingLogo() {
        // Uses the id as stored, unlike getSectionLabel, which lower-cases it; both Section ids
        // are already lower case.
        String assetName = "sectionLogo_" + getActiveSection().getId();
        return getAsset(assetName);
    }    
    
    /**
     * An explicit heading wins; otherwise the page title is used, with the detail appended after
     * ": " when present.
     */
    public String getPageHeadingActual() {
        String heading = getPageHeading();
        if (StringUtils.isBlank(heading)) {
            heading = getPaperCutPage().getPageTitle();
            if (StringUtils.isNotBlank(getPageHeadingDetail())) {
                heading = heading + ": " + getPageHeadingDetail();
            }
        }
        return heading;
    }    
    
    public void logout(IRequestCycle cycle) {
        // The page name comes from the class's simple name, so it must match the registered page
        // name.
        final LogoutRedirector p = (LogoutRedirector)cycle.getPage(LogoutRedirector.class.getSimpleName());
        p.doLogout(LoginType.CentralReports);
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
    
    public String getBrandingMainHeaderImagePath() {
        return CustomContent.getAdminBrandingMainHeaderImagePath();
    }
    
    public boolean isPaperCutBrand() {
        return ApplicationInfo.getInstance().isPaperCutBrand();
    }    
    public ApplicationInfo getApplicationInfo() {
        return ApplicationInfo.getInstance();
    }    
    
    public enum Section {
        STATUS("status", CentralReportsStatus.PAGE_NAME),
        REPORTS("reports", "ReportsUser");
        
        private final String _id;
        private final String _defaultPageName;
        
        Section(String id, String defaultPageName) {
            this._id = id;
            this._defaultPageName = defaultPageName;
        }
        
        public String getId() {
            return _id;
        }
        
        public String getDefaultPageName() {
            return _defaultPageName;
        }
        
        /**
         * Linear, case-sensitive scan over the constants; returns null for an unknown or null id.
         */
        @Nullable
        public static Section valueOfId(String id) {
            for (Section section : Section.values()) {
                if (section.getId().equals(id)) {
                    return section;
                }
            }
            return null;
        }
    }
    
}

/*
 * Wraps pages in a border whose content can depend on the visit's login type, and builds a
 * breadcrumb trail from the page names given as crumbs. getParentPages turns each crumb, in the
 * given order, into an absolute link plus a title read from that page, which it loads through the
 * request cycle.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;

import java.net.URL;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;

public abstract class LoginTypeBorder extends BaseComponent {

    private static final Log logger = LogFactory.getLog(LoginTypeBorder.class);

    /**
     * May be null, in which case getParentPages returns an empty list.
     */
    @CheckForNull
    public abstract List<String> getCrumbs();

    public LoginTypeBorder() {
    }

    /**
     * Compares the visit's single login type, so at most one of this and isCentralReportsLoginType
     * is true.
     */
    public boolean isAdminLoginType() {
        return getPaperCutPage().getPaperCutVisit().getLoginType() == LoginType.Admin;
    }

    public boolean isCentralReportsLoginType() {
        return getPaperCutPage().getPaperCutVisit().getLoginType() == LoginType.CentralReports;
    }

    public List<Breadcrumb> getParentPages() {
        final List<Breadcrumb> parentPages = Lists.newArrayList();
        final IRequestCycle cycle = getPage().getRequestCycle();
        final List<String> crumbs = getCrumbs();

        if (crumbs != null) {
            for (String crumb : crumbs) {
                final URL pageUrl = WebUtils.getPageLinkAbsolute(cycle, crumb);

                // TODO: We should have a way of getting the page title without
                // having to instantiate the page itself
                final BasePaperCutPage parentPage = (BasePaperCutPage) cycle.getPage(crumb);
                // Each crumb must name a page that is a BasePaperCutPage, or the cast above
                // throws.
                final String breadCrumbName = parentPage.getPageTitle();

                final Breadcrumb breadCrumb = new Breadcrumb(pageUrl, breadCrumbName);
                parentPages.add(breadCrumb);
            }
        }
        return parentPages;
    }

}

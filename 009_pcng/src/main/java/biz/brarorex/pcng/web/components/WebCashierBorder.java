/*
 * A page border for the web cashier that builds the page and content titles, a menu of three fixed
 * sections, section access checks, branding images and logout. SECTIONS maps each section name to
 * a page name; getSectionPage searches it ignoring case, and userCanAccessSection checks the
 * visit's access rights for the purchase and deposit sections. pageBeginRender sets no-cache and
 * IE compatibility headers for the response. renderComponent clears the page's error, status and
 * warning messages only after the border and its body have rendered, so each message is shown
 * once.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.LoginType;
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

public abstract class WebCashierBorder extends BaseComponent implements PageRenderListener {

    /**
     * Each entry is {section name, page name}. The order set in the static block is the menu order
     * returned by getMenuSections.
     */
    private static final List<String[]> SECTIONS = new ArrayList<String[]>();    
    private static final String SECTION_PURCHASE = "webcashierpurchase";
    private static final String SECTION_DEPOSIT = "webcashierdeposit";
    private static final String SECTION_TRANSACTIONS = "webcashiertransactions";
    
    static {
        SECTIONS.add(new String[] {SECTION_PURCHASE, "WebCashierPurchase"});
        SECTIONS.add(new String[] {SECTION_DEPOSIT, "WebCashierDeposit"});
        SECTIONS.add(new String[] {SECTION_TRANSACTIONS, "WebCashierTransactions"});
    }
    
    // Parameters
    public abstract String[] getMenuSection();
    public abstract String getActiveSectionName();

    // Public methods
    
    public String getPageTitle() {
        
        // Parts are joined with " : " in this order: the application name, the active section
        // label if there is one, the current page's own title, then the detail if there is one.
        StringBuffer title = new StringBuffer();        
        title.append(ApplicationInfo.getInstance().getApplicationName());        
        
        if (StringUtils.isNotBlank(this.getActiveSectionName())) {
            title.append(" : ").append(this.getSectionLabel(this.getActiveSectionName()));
        }
                    
        title.append(" : ").append(this.getPageTitle(this.getPage().getPageName()));           
        
        if (StringUtils.isNotBlank(this.getContentTitleDetail())) {
            
            // Append any detail to page title.
            title.append(" : ").append(this.getContentTitleDetail());
                
        }    
        
        return title.toString();
        
    }
    
    public String getLogoURL() {
        return "/images/header-logo.png?" + getCacheParam();
    }
    
    public abstract String getContentTitle();
    public abstract String getContentTitleDetail();
    
    /**
     * An explicit content title wins. Otherwise the current page's title is used, with ": " and
     * the detail appended when a detail is given.
     */
    public String getContentTitleValue() {
        
        String content = this.getContentTitle();
        if (StringUtils.isBlank(content)) {
            
            content = this.getPageTitle(this.getPage().getPageName());
            if (StringUtils.isNotBlank(this.getContentTitleDetail())) {
                content = content + ": " + this.getContentTitleDetail();            
            }
            
        }        
        return content;
        
    }
    
    public boolean hasActiveSection() {
        return StringUtils.isNotBlank(this.getActiveSectionName());
    }
    
    public String getMenuSectionLabel() {
        return this.getSectionLabel(this.getMenuSection()[0]);
    }
 
    
    /**
     * The message key is "section-" plus the lowercased name, so sectionName must not be null.
     */
    public String getSectionLabel(String sectionName) {
        return this.getMessage("section-" + sectionName.toLowerCase());
    }    
    
    /**
     * Any section other than deposit and purchase, such as transactions, is always enabled.
     */
    public boolean userCanAccessSection(String sectionName) {

        boolean enabled = true;
    
        AccessRightList usersRights = 
            this.getPaperCutPage().getPaperCutVisit().getAccessRights();
        
        if (sectionName.equals(SECTION_DEPOSIT)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessWebCashierDepositSection);
        }
        else if (sectionName.equals(SECTION_PURCHASE)) {
            enabled = usersRights.hasAccessRight(AccessRight.CanAccessWebCashierPurchaseSection);
        }

        return enabled;
        
    }
    
    /**
     * Builds a script snippet that shows the general access-denied message in an alert, escaped
     * for a single-quoted JavaScript string, and then returns false.
     */
    public String getAccessDeniedAlertJS() {
        
        StringBuilder sb = new StringBuilder();
        sb.append("alert('");
        sb.append(WebUtils.escapeForSingleQuotedJSString(
                ErrorAccessDenied.getGeneralAccessDeniedMsg(this.getPage().getRequestCycle())));
        sb.append("'); return false;");
        
        return sb.toString();
        
    }
        
    /**
     * Matches section names ignoring case; an unknown name throws IllegalArgumentException instead
     * of returning null.
     */
    public String getSectionPage(String sectionName) {
        for (String[] secDefn : SECTIONS) {
            
            if (secDefn[0].equalsIgnoreCase(sectionName)) {
                return secDefn[1];
            }
        }
        
        throw new IllegalArgumentException("Unknown section '" + 
                sectionName + "'");
    }
    
    /**
     * Looks up the named page through the request cycle and asks it for its title; the cast
     * assumes the page extends BasePaperCutPage.
     */
    public String getPageTitle(String pageName) {
                
        BasePaperCutPage page = 
            (BasePaperCutPage) this.getPage().getRequestCycle().getPage(pageName);
        
        return page.getPageTitle();
        
    }
    
    /**
     * Compares the first element of the menuSection parameter with the active section name,
     * ignoring case; a null active name gives false.
     */
    public boolean isCurrentSectionActive() {
        
        return this.getMenuSection()[0].equalsIgnoreCase(this.getActiveSectionName());
        
    }
    
    /**
     * Requires a non-null active section name, because it is lowercased to form the asset name.
     */
    public IAsset getPageLogoAsset() {
     
        // Page logos are named sectionLogo_NNN (all lowercase).
        String assetName = "sectionLogo_" + this.getActiveSectionName().toLowerCase();
        
        return getAsset(assetName);
        
    }
    
    /**
     * Returns the shared static list itself, so callers must not modify it.
     */
    public List<String[]> getMenuSections() {
        
        return SECTIONS;
        
    }
    
    
    /**
     * Logout is handed to the LogoutRedirector page with the WebCashier login type.
     */
    public void logout(IRequestCycle cycle) {
        
        LogoutRedirector p = (LogoutRedirector) cycle.getPage("LogoutRedirector");
        p.doLogout(LoginType.WebCashier);                  
        
    }    
    
    
    
    
    // Render Overrides
    
    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        
        // Messages are cleared only after super.renderComponent, so they appear in this response
        // and are not carried into the next one.
        BasePaperCutPage page = getPaperCutPage();
        
        super.renderComponent(writer, cycle);

        //cleanup messages after rendering.
        page.clearErrorMessages();
        page.clearStatusMessages();
        page.clearWarningMessages();

    }
    
    
    public void pageBeginRender(PageEvent event) {

        // Setup cache headers.
        WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
        WebUtils.setIECompatabilityHeaders(event.getRequestCycle().getRequestContext().getRequest(), event.getRequestCycle().getRequestContext().getResponse());

    }
    
    /**
     * The header and branding images reuse the admin border's delegate and the admin branding
     * content.
     */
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
}

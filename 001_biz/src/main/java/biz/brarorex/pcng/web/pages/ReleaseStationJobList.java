/*
 * Serves the release station job list page, which only users holding the ReleaseStationManager
 * access right may open. The page reads its branding from CustomContent and logs out through the
 * LogoutRedirector page. It clears its queued messages once the page has rendered. getHeader
 * returns a renderer that writes the favicon link, the style sheets and the script tags for the
 * page head, in a fixed order.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.UIStyle;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.util.BorderUtils;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.ScriptSets;

import jakarta.annotation.Resource;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ReleaseStationJobList extends BasePaperCutPage {

    /**
     * Supplies the extra style sheet and script paths that the header renderer writes after the
     * built-in ones.
     */
    @Resource
    private UIStyle uiStyle;
    private ScriptSets scriptSets;

    @Override
    @Autowired
    public void setScriptSets(final ScriptSets scriptSets) {
        this.scriptSets = scriptSets;
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.ReleaseStationManager);
    }

    //
    // Header Logout button handler
    //

    public void logout(IRequestCycle cycle) {
        // Logout is handed to the LogoutRedirector page, with the release station login type,
        // rather than done here.
        LogoutRedirector p = (LogoutRedirector) cycle.getPage("LogoutRedirector");

        p.doLogout(LoginType.ReleaseStation);
    }

    /**
     * @return Is there an image above the main header
     */
    public boolean hasBrandingMainHeaderImage() {
        return CustomContent.hasAdminBrandingMainHeaderImage();
    }

    /**
     * @return Main header image path
     */
    public String getBrandingMainHeaderImagePath() {
        return CustomContent.getAdminBrandingMainHeaderImagePath();
    }

    //
    // Header image true = use custom otherwise use default
    //

    public boolean hasBrandingHeaderImage() {
        return CustomContent.hasAdminBrandingHeaderImage();
    }

    /**
     * @return Main top header image path
     */
    public String getBrandingHeaderImagePath() {
        return CustomContent.getAdminBrandingHeaderImagePath();
    }

    @Override
    public void renderPage(IMarkupWriter writer, IRequestCycle cycle) {
        // The page renders first and the messages are cleared afterwards; clearing them before
        // super.renderPage would drop them from this render too.
        super.renderPage(writer, cycle);

        // Clear any messages once rendered, so they are not shown again
        clearErrorMessages();
        clearStatusMessages();
        clearWarningMessages();
    }

    public boolean isPaperCutBrand() {
        return ApplicationInfo.getInstance().isPaperCutBrand();
    }

    public String getLogoURL() {
        // The cache parameter is appended as the query string of the logo path.
        return "/images/header-logo3.png?" + getCacheParam();
    }

    public IRender getHeader() {
        // Writes, in order: the favicon link, the jQuery UI theme, the base style sheet and its
        // override, then any UIStyle style sheets, so later sheets can override earlier ones. Then
        // it writes the cache parameter script, the release station scripts and any UIStyle
        // scripts.
        return (writer, cycle) -> {
            writer.beginEmpty("link");
            writer.attribute("rel", "shortcut icon");
            writer.attribute("href", "images/icons3/favicon.ico");
            writer.attribute("type", "image/vnd.microsoft.icon");
            writer.print("\n");

            writer.printRaw(BorderUtils.getStyleTag("/js/jquery/themes/custom-theme/jquery-ui-1.12.1.custom.min.css"));

            writer.printRaw(BorderUtils.getStyleTag("/css/style.css"));
            writer.printRaw(BorderUtils.getStyleTag("/css/style-override.css"));

            uiStyle.additionalStyleSheetPaths().forEach(stylePath -> writer.printRaw(BorderUtils.getStyleTag(stylePath)));

            writer.printRaw(BorderUtils.generateCacheParamJS());
            scriptSets.releaseStationUI().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
            uiStyle.additionalScriptPaths().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
        };
    }

}

/*
 * Renders the frame around setup pages. A header delegate writes the favicon link, compatibility
 * meta tag, stylesheets and scripts, and getters supply the window title, border title, logo URL
 * and CSRF token. UIStyle and ScriptSets come from the Spring context through finishLoad, which
 * autowires this component after Tapestry has loaded it. Until finishLoad runs both are null. For
 * the site server, the extra stylesheets and scripts from UIStyle are left out.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.component.web.UIStyle;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.pages.SiteServerStatus;
import biz.brarorex.pcng.web.setup.BaseSetupPage;
import biz.brarorex.pcng.web.setup.site.BaseSiteSetupPage;
import biz.brarorex.pcng.web.util.BorderUtils;
import biz.brarorex.pcng.web.util.ScriptSets;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IPageLoader;
import org.apache.tapestry.spec.IComponentSpecification;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Web border decoration for setup pages.
 *
 */
public abstract class SetupBorder extends BaseComponent
{
    /**
     * Filled by the autowireBean call in finishLoad, not at construction.
     */
    @Autowired
    private UIStyle uiStyle;

    private ScriptSets scriptSets;

    /**
     * Also called by the autowireBean call in finishLoad.
     */
    @Autowired
    public void setScriptSets(
            final ScriptSets scriptSets)
    {
        this.scriptSets = scriptSets;
    }

    /**
     * Set if this border is being used for the SiteServer application. Otherwise
     * false="App Server".
     */
    public abstract boolean getIsSiteServer();

    /**
     * Returns a renderer whose body runs only during rendering, after finishLoad has wired uiStyle
     * and scriptSets. Each stylesheet and script URL from UIStyle, and each stylesheet written
     * here, has getCacheParam() appended as its query string.
     */
    public IRender getHeaderDelegate()
    {
        return (writer, cycle) ->
        {
            String ls = System.lineSeparator();
            writer.beginEmpty("link");
            writer.attribute("rel", "shortcut icon");
            writer.attribute("href", "images/icons3/favicon.ico");
            writer.attribute("type", "image/vnd.microsoft.icon");
            writer.print(ls);

            writer.beginEmpty("meta");
            writer.attribute("http-equiv", "X-UA-Compatible");
            writer.attribute("content", "IE=Edge");
            writer.print(ls);

            // The override stylesheet is written after the base one, so under the CSS cascade its
            // rules win when selectors tie.
            writer.printRaw("<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style.css?" + getCacheParam() + "\" />\n");
            writer.printRaw("<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-override.css?" + getCacheParam() + "\" />\n");

            // Add in any additional stylesheets
            if (!getIsSiteServer())
            {
                uiStyle.additionalStyleSheetPaths().forEach(stylePath -> writer.printRaw("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + stylePath + "?" + getCacheParam() + "\" />\n"));
            }

            // These conditional comments load each version-specific sheet only in the matching
            // Internet Explorer version; other browsers treat them as comments.
            writer.printRaw("<!--[if IE 9]><link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-ie9.css?" + getCacheParam() + "\" /><![endif]-->\n");
            writer.printRaw("<!--[if IE 8]><link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-ie8.css?" + getCacheParam() + "\" /><![endif]-->\n");
            writer.printRaw("<!--[if IE 7]><link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-ie7.css?" + getCacheParam() + "\" /><![endif]-->\n");
            writer.printRaw("<!--[if IE 6]><link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-ie6.css?" + getCacheParam() + "\" /><![endif]-->\n");

            if (WebUtils.isFirefox2(WebUtils.getUserAgent(cycle.getRequestContext().getRequest())))
            {
                writer.printRaw("<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-ff2.css?" + getCacheParam() + "\" />\n");
            }
            writer.printRaw(BorderUtils.generateCacheParamJS());

            scriptSets.setupUI().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));

            if (!getIsSiteServer())
            {
                uiStyle.additionalScriptPaths().forEach(scriptPath -> writer.printRaw("<script type=\"text/javascript\" src=\"" + scriptPath + "?" + getCacheParam() + "\"></script>\n"));
            }
        };
    }

    /**
     * Pages that are not BaseSetupPage get an empty page title. SiteServerStatus shows the bare
     * page title, and every other page is prefixed with this component's "title" message and " :
     * ". For example, a message "Setup" and page title "Users" give "Setup : Users".
     */
    public String getTitle()
    {
        String pageTitle = "";

        if (getPage() instanceof BaseSetupPage)
        {
            pageTitle = ((BaseSetupPage) getPage()).getPageTitle();
        }

        if (getPage() instanceof SiteServerStatus)
        {
            return pageTitle;
        }

        return getMessage("title") + " : " + pageTitle;
    }

    /**
     * Site setup pages take the title from their own messages; all other pages use this
     * component's.
     */
    public String getBorderTitle()
    {
        if (getPage() instanceof BaseSiteSetupPage)
        {
            return getPage().getMessage("title");
        }
        else
        {
            return getMessage("title");
        }
    }

    public String getLoginLogoURL()
    {
        return "/images/login-logo2.png?" + getCacheParam();
    }

    /**
     * Return the session unique ID used as the CSRF token.
     */
    @Override
    public String getCsrfToken()
    {
        // Relies on the page's visit being a Visit, whose session unique ID serves as the token.
        return ((Visit) getPage().getVisit()).getSessionUniqueID();
    }

    @Override
    public void finishLoad(
            final IRequestCycle cycle,
            final IPageLoader loader,
            final IComponentSpecification specification)
    {
        // super.finishLoad runs first; the page must then be a BasePaperCutPage for the cast that
        // reaches the Spring context.
        super.finishLoad(cycle, loader, specification);
        // Now we can autowire because the ApplicationContext is ready.
        Global global = ((BasePaperCutPage) getPage()).getPaperCutGlobal();
        global.getApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);
    }
}

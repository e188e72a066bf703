/*
 * Mobile border component for user pages: on each page render it marks the response as not
 * cacheable, and while rendering it supplies the head markup, a versioned stylesheet, the window
 * title, the enclosing page's status, error and warning messages, and a CSRF token taken from the
 * session visit. Head scripts come from the injected ScriptSets, while the group and user managers
 * are abstract accessors left for the framework to implement.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.BorderUtils;
import biz.brarorex.pcng.web.util.ScriptSets;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRender;
import org.apache.tapestry.asset.ExternalAsset;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class UserBorderMobile extends BaseBorder implements PageRenderListener {

    /**
     * Set through the autowired setter and read only when the header delegate renders, so
     * injection must happen before the first render.
     */
    private ScriptSets scriptSets;

    @Autowired
    public void setScriptSets(final ScriptSets scriptSets) {
        this.scriptSets = scriptSets;
    }

    public abstract GroupManager getGroupManager();

    public abstract UserManager getUserManager();

    /**
     * Runs as a render listener before the page body is written, while response headers can still
     * be changed.
     */
    public void pageBeginRender(PageEvent event) {
        WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
    }

    public IRender getHeaderDelegate() {
        // Each element is written empty and followed by the platform line separator. The script
        // tags come last, one per path, in the order userMobile() returns them, and are written
        // raw without escaping.
        return (writer, cycle) -> {
            final String ls = System.lineSeparator();
            writer.beginEmpty("link");
            writer.attribute("rel", "shortcut icon");
            writer.attribute("href", "images/icons3/favicon.ico");
            writer.attribute("type", "image/vnd.microsoft.icon");
            writer.print(ls);

            writer.beginEmpty("link");
            writer.attribute("rel", "apple-touch-icon");
            writer.attribute("href", "images/setup-logo.png");
            writer.attribute("type", "image/png");
            writer.print(ls);

            writer.beginEmpty("meta");
            writer.attribute("http-equiv", "X-UA-Compatible");
            writer.attribute("content", "IE=Edge");
            writer.print(ls);

            writer.beginEmpty("meta");
            writer.attribute("name", "viewport");
            writer.attribute("content", "width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0");
            writer.print(ls);

            writer.beginEmpty("meta");
            writer.attribute("name", "format-detection");
            writer.attribute("content", "telephone=no");
            writer.print(ls);

            scriptSets.userMobile().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
        };
    }

    public List<IAsset> getStylesheets() {
        List<IAsset> l = new ArrayList<>();

        ApplicationInfo info = ApplicationInfo.getInstance();
        // The cache serial is appended as a query string, so serial 42 gives
        // "/css/user-mobile.css?42" and a new serial changes the URL that browsers cache against.
        // A new one-element list is built on each call.
        String verParam = "?" + info.getCacheSerial();
        l.add(new ExternalAsset("/css/user-mobile.css" + verParam, null));
        return l;
    }

    public String getPageTitle() {
        // Yields "<application name> : <page title>", with the second part looked up by the
        // current page's name through the inherited method.
        return ApplicationInfo.getInstance().getApplicationName() + " : " + getPageTitle(getPage().getPageName());
    }

    @Override
    public String getPageTitle(final String pageName) {
        return super.getPageTitle(pageName);
    }

    @Override
    public List<String> getStatusMessages() {
        // All three message lists are read from the enclosing page on each call, so the border
        // shows whatever that page has collected.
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

    public boolean isSummaryPage() {
        // Exact, case-sensitive comparison with the page name.
        return getPage().getPageName().equals("UserSummaryMobile");
    }

    @Override
    public String getCsrfToken() {
        // The token equals the visit's session unique ID, so every page in one session gets the
        // same value. The cast requires the page's visit object to be a Visit.
        return ((Visit) this.getPage().getVisit()).getSessionUniqueID();
    }
}

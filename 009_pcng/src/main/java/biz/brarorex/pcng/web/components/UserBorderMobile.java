/*
 * Provides the frame for the mobile user pages. It sets no-cache headers at render start and
 * writes a head section with icons, viewport and format-detection meta tags, and scripts. It also
 * supplies a single mobile stylesheet, the window title, and the page's messages, which are
 * cleared once rendering ends. Unlike UserBorder it builds no navigation menu.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry.IAsset;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.asset.ExternalAsset;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class UserBorderMobile extends BaseComponent implements PageRenderListener {

  /**
   * Abstract accessors implemented by the framework when it enhances the class.
   */
  public abstract GroupManager getGroupManager();

  public abstract UserManager getUserManager();

  public void pageBeginRender(PageEvent event) {
    WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
  }

  @Override
  protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
    BasePaperCutPage page = getPaperCutPage();
    // Messages are cleared after rendering, so each is shown on one response only.
    super.renderComponent(writer, cycle);
    page.clearErrorMessages();
    page.clearStatusMessages();
    page.clearWarningMessages();
  }

  public IRender getHeaderDelegate() {
    return new IRender() {
      public void render(IMarkupWriter writer, IRequestCycle cycle) {
        // Tags are separated by the platform line separator, while the script tags end in a plain
        // newline.
        final String ls = System.getProperty("line.separator");

        writer.beginEmpty("link");
        writer.attribute("rel", "shortcut icon");
        writer.attribute("href", "images/icons/favicon.ico");
        writer.attribute("type", "image/vnd.microsoft.icon");
        writer.print(ls);

        // Apple Touch Icon
        writer.beginEmpty("link");
        writer.attribute("rel", "apple-touch-icon");
        writer.attribute("href", "images/setup-logo.png");
        writer.attribute("type", "image/png");
        writer.print(ls);

        // Viewport
        writer.beginEmpty("meta");
        writer.attribute("name", "viewport");
        // Fixes the layout width to the device and turns off user zoom.
        writer.attribute("content", "width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0");
        writer.print(ls);

        // mobile format detection
        writer.beginEmpty("meta");
        writer.attribute("name", "format-detection");
        // Stops mobile browsers from turning number sequences into telephone links.
        writer.attribute("content", "telephone=no");
        writer.print(ls);

        writer.printRaw("<script type=\"text/javascript\" src=\"/js/jquery/jquery-1.8.3.min.js?"
            + getCacheParam() + "\"></script>\n");
        writer.printRaw("<script type=\"text/javascript\" src=\"/js/common.js?" + getCacheParam() + "\"></script>\n");
        // Scripts load in this order: jQuery, common.js, then mobile.js.
        writer.printRaw("<script type=\"text/javascript\" src=\"/js/mobile.js?" + getCacheParam() + "\"></script>\n");
      }
    };
  }

  public List<IAsset> getStylesheets() {
    List<IAsset> l = new ArrayList<IAsset>();

    ApplicationInfo info = ApplicationInfo.getInstance();
    // The cache serial in the query string makes the stylesheet URL change whenever the serial
    // does.
    String verParam = "?" + info.getCacheSerial();

    l.add(new ExternalAsset("/css/user-mobile.css" + verParam, null));

    return l;
  }

  /**
   * @return the title of the current page
   */
  public String getPageTitle() {
    StringBuilder title = new StringBuilder();
    title.append(ApplicationInfo.getInstance().getApplicationName());
    title.append(" : ");
    // For example, "X : Summary" for an application named X on a page titled Summary.
    title.append(getPageTitle(getPage().getPageName()));
    return title.toString();
  }

  /**
   * Returns the page title of the supplied page.
   */
  public String getPageTitle(String pageName) {
    BasePaperCutPage page = (BasePaperCutPage) getPage().getRequestCycle().getPage(pageName);
    return page.getPageTitle();
  }

  @Override
  public List<String> getStatusMessages() {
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
    // Exact, case-sensitive match on the mobile summary page name.
    return getPage().getPageName().equals("UserSummaryMobile");
  }

}

/*
 * Shows a preview of a print script recipe in a pop-up window opened through Tapestry's external
 * service. getPopupJavaScriptForPage builds a window.open call whose URL comes from getUrlForPage,
 * which packs the recipe URL and title into the link. When that link is followed,
 * activateExternalPage reads the two values back by position and stores them in the page
 * properties. The template then reads them through the JavaScript-escaping getters.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.web.util.AdminBorderUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;

public abstract class PrintScriptPreview extends BasePaperCutPage implements IExternalPage {

  public static final String PAGE_NAME = "PrintScriptPreview";

  public abstract String getRecipeURL();

  public abstract void setRecipeURL(String recipeURL);

  public abstract String getPageTitle();

  public abstract void setPageTitle(String title);

  /** {@inheritDoc} */
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessPrintersSection);
  }

  @Override
  public void activateExternalPage(Object[] parameters, IRequestCycle cycle) {
    // Parameters are read by position: index 0 is the recipe URL and index 1 the title. Fewer than
    // two elements throws ArrayIndexOutOfBoundsException, and a non-String value throws
    // ClassCastException.
    String recipeURL = (String) parameters[0];
    String title = (String) parameters[1];
    setRecipeURL(recipeURL);
    setPageTitle(title);
  }

  /**
   * Escaping lets a title containing quotes or backslashes sit inside a JavaScript string literal
   * without ending it early.
   */
  public String getPageTitleJS() {
    return StringEscapeUtils.escapeJavaScript(getPageTitle());
  }

  public String getRecipeURLJS() {
    return StringEscapeUtils.escapeJavaScript(getRecipeURL());
  }

  public String getErrorMessage() {
    return getMessages().getMessage("malicious-URL");
  }

  public IRender getHeaderDelegate() {
    return AdminBorderUtils.getHeaderDelegate();
  }

  /** Generate a URL referencing this Page object via the external service */
  private String getUrlForPage(String recipeURL, String title) {
    IRequestCycle cycle = getPage().getRequestCycle();

    IEngineService service = cycle.getEngine().getService("external");
    // The page name comes first, then the recipe URL and title, which are the values
    // activateExternalPage reads back, so this order must stay in step with that method.
    Object[] parameterValues = new Object[] { getPage().getPageName(), recipeURL, title };

    ILink link = service.getLink(cycle, null, parameterValues);
    return link.getURL();
  }

  /** @return Javascript to pop up this page in a new window */
  public String getPopupJavaScriptForPage(String printRecipeUrl, String pageTitle) {
    // A missing recipe URL is rejected, but a missing title becomes an empty string so the link
    // still carries a value in its position.
    if (printRecipeUrl == null)
      throw new IllegalArgumentException("The recipeURL cannot be null");
    if (pageTitle == null)
      pageTitle = "";

    // An empty window name makes the browser open a new 980 by 570 window on every call rather
    // than reusing an existing one.
    return "window.open('" + getUrlForPage(printRecipeUrl, pageTitle)
        + "', '', 'toolbar=0,location=0,directories=0,status=yes,menubar=no,scrollbars=0,resizable=yes,width=980,height=570');";
  }

}

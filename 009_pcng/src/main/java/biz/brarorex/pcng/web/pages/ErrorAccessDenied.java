package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.web.Visit;

import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;

/**
 * The error page that users are re-directed to if they don't have access to a specific page.
 */
public abstract class ErrorAccessDenied extends BasePaperCutPage {

  public String getBackPage() {
    Visit visit = (Visit) this.getVisit();
    IPage page = this.getRequestCycle().getPage(visit.getStartPageName());
    return page.getPageName();
  }

  @Override
  public AccessRightList getPageAccessRights() {
    // No rights are required, so users who were denied access elsewhere can still reach this page.
    return null;
  }

  /**
   * Returns the general access denied message, taken from the messages of the access denied page.
   *
   * @param cycle to retrieve the page
   * @return the general access denied message.
   */
  public static String getGeneralAccessDeniedMsg(IRequestCycle cycle) {
    // The page is looked up by its registered name, so renaming the page breaks this lookup.
    return cycle.getPage("ErrorAccessDenied").getMessages().getMessage("general-access-denied");
  }

}

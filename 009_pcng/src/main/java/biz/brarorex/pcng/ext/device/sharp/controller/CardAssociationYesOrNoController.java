/*
 * Handles the card-association yes/no screen: the submit is routed on which button parameter is
 * present. "yes" leads to the card-association username screen and "no" to the swipe-card login
 * screen. Anything else logs the user out and returns to the index screen. The page-setup step
 * does no work.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CardAssociationYesOrNoController extends BaseController
{
  private static final Log logger =
      LogFactory.getLog(CardAssociationYesOrNoController.class);
  
  @Override
  public String getPageName()
  {
    return "card_association_yesorno.jsp";
  }

  @Override
  public BaseController processRequest(
      HttpServletRequest request, HttpServletResponse response)
  {
    // Only whether each parameter is present matters, not its value; if both are sent, "yes" wins
    // because it is checked first.
    String yesKeyHit = request.getParameter("yes");
    String noKeyHit = request.getParameter("no");
    
    BaseController yesController =
        getControllerStore().getCardAssociationUsernameController();
    BaseController noController =
        getControllerStore().getLoginSwipeCardController();
    
    BaseController target = null;

    if (yesKeyHit != null) {
      target = yesController;
    } else if (noKeyHit != null) {
      target = noController;
    } else {
      // Reached when neither button parameter is present, so the session is ended before control
      // goes back to the start.
      performLogout(request);
      IndexController ic = getControllerStore().getIndexController();
      target = ic;
    }
    
    // Only a null from the store getters can leave target null here; the null is still returned
    // after logging.
    if (target == null) {
      logger.error("Cannot happen. Target controller is null!");
    }

    return target;
  }

  @Override
  public BaseController setup(HttpServletRequest request,
      HttpServletResponse response)
  {
    return null;
  }

}

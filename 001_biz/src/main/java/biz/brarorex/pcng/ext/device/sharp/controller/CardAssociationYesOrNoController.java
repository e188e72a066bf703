/*
 * Handles the yes/no screen that asks whether to associate a card, routing on which submit
 * parameter is present. A "yes" parameter leads to the card association username step and a "no"
 * to the swipe-card login; only whether the parameter is present matters, not its value.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardAssociationYesOrNoController extends BaseController
{
    private static final Logger logger = LoggerFactory.getLogger(CardAssociationYesOrNoController.class);

    public String getPageName()
    {
        return "card_association_yesorno.jsp";
    }

    public BaseController processRequest(final HttpServletRequest request, final HttpServletResponse response)
    {
        String yesKeyHit = request.getParameter("yes");
        String noKeyHit = request.getParameter("no");
        final BaseController yesController = getControllerStore().getCardAssociationUsernameController();
        final BaseController noController = getControllerStore().getLoginSwipeCardController();

        BaseController target = null;
        // If both parameters arrive, "yes" wins because it is tested first.
        if (yesKeyHit != null)
        {
            target =  yesController;
        }
        else if (noKeyHit != null)
        {
            target = noController;
        }
        else
        {
            // Error
            performLogout(request);
            target = getControllerStore().getIndexController();
        }

        if (target == null)
        {
            logger.error("Cannot happen. Target controller is null!");
        }

        return target;
    }

    public BaseController setup(final HttpServletRequest request, final HttpServletResponse response)
    {
        return null;
    }
}

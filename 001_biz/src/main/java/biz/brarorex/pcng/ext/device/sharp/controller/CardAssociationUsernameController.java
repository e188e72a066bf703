/*
 * Collects the username step of card association as a text field captioned with the shared login
 * username message, which accepts any text of at least one character. On completion the text is
 * stored on the device session as the tentative username, and the flow moves to the card
 * association password controller. The fail path reuses the shared MessageController, loading it
 * with the invalid-username message and the start controller as its next step.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class CardAssociationUsernameController extends TextFieldController
{
    private static final String MSG_USERNAME = "LoginUserPass.username";

    private static final String MSG_INVALID = "CardAssociationUsernameController.invalid";

    public String getPageName()
    {
        return "card_association_username.jsp";
    }

    protected String getCaption(final HttpServletRequest request)
    {
        return SharpMessageTranslator.xlateStringUsingRequest(request, MSG_USERNAME);
    }

    protected int getMinLength()
    {
        return 1;
    }

    protected BaseController getNextController(final HttpServletRequest request, final SharpDeviceSession deviceSession)
    {
        return getControllerStore().getCardAssociationPasswordController();
    }

    protected BaseController getFailController(final HttpServletRequest request, final SharpDeviceSession deviceSession)
    {
        final MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_INVALID), getControllerStore().getStartController());
        return mc;
    }

    /**
     * Always returns true, so any text that reaches this method is accepted. The tentative
     * username is only stored here, not checked.
     */
    protected boolean onCompletion(final HttpServletRequest request, final String text, final SharpDeviceSession deviceSession)
    {
        deviceSession.setTentativeUsername(text);
        return true;
    }
 
    public BaseController setup(final HttpServletRequest request, final HttpServletResponse response)
    {
      // There is nothing here, can proceed directly to processRequest.
      return null;
    }


}

/*
 * First text step of card association with username and password. The entered text, at least one
 * character long, is stored as the device session's tentative username, and the flow moves on to
 * the password controller. onCompletion always returns true. The failure controller shows an
 * invalid message that leads back to the start controller.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CardAssociationUsernameController extends TextFieldController {
    // After card association with Username and password configured, we have
    // to collect the username.

    private static final String MSG_USERNAME = "LoginUserPass.username";
    private static final String MSG_INVALID = "CardAssociationUsernameController.invalid";

    @Override
    public String getPageName() {
        return "card_association_username.jsp";
    }

    @Override
    protected String getCaption(HttpServletRequest request) {
        // Reuses the LoginUserPass username caption key rather than a key of its own.
        return SharpMessageTranslator.xlateStringUsingRequest(request,
                MSG_USERNAME);
    }

    @Override
    protected int getMinLength() {
        // username must not be empty
        return 1;
    }

    @Override
    protected BaseController getNextController(HttpServletRequest request, SharpDeviceSession deviceSession) {
        return getControllerStore().getCardAssociationPasswordController();
    }

    @Override
    protected BaseController getFailController(HttpServletRequest request, SharpDeviceSession deviceSession) {
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request,
                MSG_INVALID), getControllerStore().getStartController());
        
        return mc;
    }

    @Override
    protected boolean onCompletion(HttpServletRequest request,
            String text, SharpDeviceSession deviceSession) {
        
        String username = text;
        // CardAssociationPasswordController reads this value back with getTentativeUsername, so
        // this step must run before the password step.
        deviceSession.setTentativeUsername(username);
        return true;
    }

    @Override
    public BaseController setup(HttpServletRequest request,
            HttpServletResponse response) {
        return null;
    }

}

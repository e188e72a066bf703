/*
 * Last step of linking a swiped card to a user: the text submitted on this page is taken as that
 * user's password. onCompletion reads the card number and user name stored earlier as tentative
 * values in the device session and asks the integration API to associate the card with that user
 * using these credentials. It returns true only when the returned status is SUCCESS.
 * getNextController and getFailController each return the message page with a success or an
 * invalid text, and both lead back to the start controller.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.GeneralAuthStatus;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Note that the user name and card number are taken from the device session.
 */
public class CardAssociationPasswordController extends TextFieldController {

    @Override
    public String getPageName() {
        return "card_association_password.jsp";
    }

    @Override
    public String getCaption(HttpServletRequest request) {
        // The caption reuses the text key of the login page's password field.
        return SharpMessageTranslator.xlateStringUsingRequest(request, "LoginUserPass.password");
    }

    @Override
    protected BaseController getNextController(HttpServletRequest request, SharpDeviceSession deviceSession) {
        // Return a success page.
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request,
                SharpMessageTranslator.xlateStringUsingRequest(request, "CardAssociationPasswordController.success"),
                getControllerStore().getStartController());
        return mc;
    }

    @Override
    protected BaseController getFailController(HttpServletRequest request, SharpDeviceSession deviceSession) {
        // Return a we-have-a-problem-page.
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request,
                SharpMessageTranslator.xlateStringUsingRequest(request, "CardAssociationPasswordController.invalid"),
                getControllerStore().getStartController());
        return mc;

    }

    @Override
    protected boolean onCompletion(HttpServletRequest request, String text, SharpDeviceSession deviceSession) {
        // The card number was stored in the session.
        String swipeCardNumber = deviceSession.getTentativeCardNo();
        String username = deviceSession.getTentativeUsername();

        // The device id is passed so that the association is made for this device.
        long deviceId = deviceSession.getSystemDeviceId();
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

        GeneralAuthStatus result = (GeneralAuthStatus) api.associateCardNoWithUserWithUsernamePassword(deviceId, username, text,
                swipeCardNumber).getStatus();

        // Only SUCCESS counts as success. Any other status returns false with no detail kept, so
        // the fail page always shows the same invalid message.
        if (result == GeneralAuthStatus.SUCCESS) {
            // Success
            return true;
        }
        // The fail controller will display an error message accordingly.
        return false;
    }
}

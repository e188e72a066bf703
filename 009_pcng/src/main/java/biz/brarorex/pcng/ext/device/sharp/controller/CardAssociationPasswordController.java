/*
 * Final step of associating a swiped card with a user. The text entered on this page is taken as
 * the password and sent to the integration API together with the device id and the card number and
 * username held in the device session. onCompletion is true only for a SUCCESS status. The success
 * and failure controllers are both message pages that lead back to the start controller.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;

public class CardAssociationPasswordController extends TextFieldController {

    @Override
    public String getPageName() {
        return "card_association_password.jsp";
    }

    @Override
    public String getCaption(HttpServletRequest request) {
        return SharpMessageTranslator.xlateStringUsingRequest(request,
                "LoginUserPass.password");
    }

    @Override
    protected int getMinLength() {
        // A minimum of 0 lets an empty password through to the API check.
        return 0;
    }

    @Override
    protected BaseController getNextController(HttpServletRequest request, SharpDeviceSession deviceSession) {
        // After association, we return user to start UI
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request,
                "CardAssociationPasswordController.success"), getControllerStore()
                .getStartController());
        
        return mc;
    }

    @Override
    protected BaseController getFailController(HttpServletRequest request, SharpDeviceSession deviceSession) {
        // Failure message 
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request,
                "CardAssociationPasswordController.invalid"), getControllerStore().getStartController());
        
        return mc;
    }

    @Override
    protected boolean onCompletion(HttpServletRequest request,
            String text, SharpDeviceSession deviceSession) {
        
        // Both tentative values must be stored earlier in the flow; the username is set by
        // CardAssociationUsernameController.onCompletion.
        String swipeCardNumber = deviceSession.getTentativeCardNo();
        String username = deviceSession.getTentativeUsername();
        long deviceId = deviceSession.getSystemDeviceId();
        String password = text;

        final ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        ExtDeviceIntegrationAPI.GeneralAuthStatus result = api.associateCardNoWithUserWithUsernamePassword(deviceId, username, password, swipeCardNumber);
        return (result == ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS);
    }
}

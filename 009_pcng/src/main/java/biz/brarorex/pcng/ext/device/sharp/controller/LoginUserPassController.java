/*
 * Handles username and password login. A "back" parameter returns to the index controller.
 * Otherwise the submitted username and password are authenticated against the device's system id.
 * On SUCCESS the login session is created under the user name that the response returns, not the
 * typed one, the auto-released job count is recorded, and control moves to the copy-or-print
 * controller. Any other status shows the response's error text through the message controller and
 * returns here.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginUserPassController extends BaseController {
    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        if (request.getParameter("back") != null) {
            // user pressed back button
            IndexController ic = getControllerStore().getIndexController();
            return ic;
        }

        // No blank check is made here, unlike the card controllers. Missing or empty values go to
        // the API as they are, and its status decides.
        String username = request.getParameter("id_username");
        String password = request.getParameter("id_password");

        SharpDeviceSession deviceSession = getDeviceSession(request);
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

        ExtDeviceIntegrationAPI.UserPasswordAuthResponse uar = api.authenticateUserWithPassword(deviceSession.getSystemDeviceId(),
                username,
                password);
        if (uar.getStatus() == ExtDeviceIntegrationAPI.UserPasswordAuthResponse.UserPasswordAuthStatus.SUCCESS) {
            getSharpManager().createLoginSession(deviceSession, uar.getRealUserName());

            deviceSession.setNumberHeldJobsAtLogin(uar.getAutoReleasedJobs());

            return getControllerStore().getCopyOrPrintController();
        }

        // failed authentication
        MessageController mc = getControllerStore().getMessageController();
        // The error string from the response is shown as it is, without going through
        // SharpMessageTranslator.
        mc.setupMessage(request, uar.getError(), this);
        return mc;
    }

    @Override
    public String getPageName() {
        return "loginuserpass.jsp";
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        //default behaviour works fine here;
        return null;
    }
}

/*
 * Runs username and password login. A back parameter returns to the index; otherwise id_username
 * and id_password are sent to the server. On success it opens a login session, caches the entered
 * credentials on the current login, records the auto-released job count and moves to
 * copy-or-print. Any other status shows the server's error text and returns here.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class LoginUserPassController extends BaseController {

	@Override
	public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

		if (request.getParameter("back") != null) {
			return getControllerStore().getIndexController();
		}

		String username = request.getParameter("id_username");
		String password = request.getParameter("id_password");

		SharpDeviceSession deviceSession = getDeviceSession(request);
		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

		UserPasswordAuthResponse uar = api.authenticateUserWithPassword(deviceSession.getSystemDeviceId(), username,
				password);

		if (uar.getStatus() == GeneralAuthStatus.SUCCESS) {
			getSharpManager().createLoginSession(deviceSession, uar.getUserName());
			// This comes after createLoginSession because the credentials are stored on the
			// session's current login.
			deviceSession.getCurrentLogin().setCachedCredentials(username, password);
			deviceSession.setNumberHeldJobsAtLogin(uar.getAutoReleasedJobs());
			return getControllerStore().getCopyOrPrintController();
		}

		MessageController mc = getControllerStore().getMessageController();
		// The server's error text is shown as is, without going through SharpMessageTranslator.
		mc.setupMessage(request, uar.getError(), this);
		return mc;
	}

	@Override
	public String getPageName() {
		return "loginuserpass.jsp";
	}

	@Override
	public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
		/* Do nothing */
		return null;
	}
}

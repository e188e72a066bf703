/*
 * Handles ID number and PIN login: setup tells loginidpin.jsp whether to mask the ID and whether
 * to ask for a PIN, and processRequest checks the submitted pair through the integration API. The
 * result picks the next screen: copy-or-print on success, PIN association when a new PIN must be
 * set, or a message that returns here.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginIdPinController extends BaseController {

	private static final Log logger = LogFactory.getLog( LoginIdPinController.class );

	/**
	 * The JSP page corresponding to this controller (relative to the jsp folder)
	 */
	@Override
	public String getPageName() {
		return "loginidpin.jsp";
	}

	@Override
	public BaseController processRequest( HttpServletRequest request, HttpServletResponse response ) {
		// Check to see if back was pressed
		if ( request.getParameter( "back" ) != null ) {
			// return back to first screen
			IndexController ic = getControllerStore().getIndexController();
			return ic;
		}

		BaseController target = null;
		
		String idNumber = request.getParameter( "id" );
		String pinNo = request.getParameter( "pin" );

		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		SharpDeviceSession deviceSession = getDeviceSession( request );

		ExtDeviceIntegrationAPI.CardIDAuthResponse car = api.authenticateUserWithID( deviceSession.getSystemDeviceId(), idNumber, pinNo );
		// On success the login session is created for the user name the API returned, and the
		// count of auto-released jobs is kept on the device session.
		if ( car.getStatus().equals( ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS ) ) {
			getSharpManager().createLoginSession( deviceSession, car.getUserName() );
			target = getControllerStore().getCopyOrPrintController();
			deviceSession.setNumberHeldJobsAtLogin( car.getAutoReleasedJobs() );
		}
		else if ( car.getStatus().equals( ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED ) ) {
			// Have something that can be entered to the pin screen
			logger.debug( "ID authentication: new pin required" );
			// Records that the number came from ID entry rather than a card, and keeps it as the
			// tentative number for the PIN association step.
			deviceSession.setIsIdNotCard( true );
			deviceSession.setTentativeCardNo( idNumber ); // Tentative, will be updated once successfully logged

			target = getControllerStore().getPinAssociationController();
			deviceSession.setNumberHeldJobsAtLogin( car.getAutoReleasedJobs() );
		}
		else {
			// Authentication failed: show the status description
			MessageController mc = getControllerStore().getMessageController();
			// Any other status shows its own description, and the message returns to this
			// controller so the user can try again.
			mc.setupMessage( request,
					car.getStatus().getDescription(),
					this );

			target = mc;
		}

		return target;
	}

	@Override
	public BaseController setup( HttpServletRequest request, HttpServletResponse response ) {
		SharpDeviceSession session = getDeviceSession( request );
		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

		AuthenticationOptions authenticationOptions = api.getAuthenticationOptions( session.getSystemDeviceId() );
		
		// Each flag is set only when its option is on; otherwise the attribute stays absent for
		// the JSP.
		if ( authenticationOptions.isMaskIdNumber() ) {
			request.setAttribute( "mask_id", Boolean.TRUE );
		}

		if ( authenticationOptions.isPinRequiredForId() ) {
			request.setAttribute( "show_pin", Boolean.TRUE );
		}

		return null; // No change of the target JSP
	}

}

/*
 * Runs the login choice screen. setup decides whether the screen is needed at all: it jumps
 * straight to copy-or-print for an auto-login user, to card swipe when the device starts with a
 * card, or to the only enabled login method, and otherwise sets show flags for loginchoice.jsp.
 * processRequest then maps the button the user pressed to the matching login controller. It also
 * records in the device session whether back was pressed on this screen, a flag the index
 * controller clears again.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the login screen
 */
public class LoginChoiceController extends BaseController {

	private static final Log logger = LogFactory.getLog( LoginChoiceController.class );

	/**
	 * The JSP page corresponding to this controller (relative to the jsp folder)
	 */
	@Override
	public String getPageName() {
		return "loginchoice.jsp";
	}

	@Override
	public BaseController processRequest( HttpServletRequest request, HttpServletResponse response ) {
		SharpDeviceSession deviceSession = getDeviceSession( request );
		// Check to see if back was pressed
		if ( request.getParameter( "back" ) != null ) {
			// return back to first screen
			IndexController ic = getControllerStore().getIndexController();
			deviceSession.setLoginChoiceBackButtonPressed( true ); // Flag that we don't want card swipe to autolaunch then
			return ic;
		}
		
		deviceSession.setLoginChoiceBackButtonPressed( false ); // Flag that we need card swipe launching next time if possible

		BaseController target = null;
		// Buttons are checked in the order id/pin, username/password, card; a request naming none
		// leaves the target null.
		if ( request.getParameter( "idpin" ) != null ) {
			logger.debug( "authentication method: id/pin" );
			target = getControllerStore().getLoginIdPinController();
		}
		else if ( request.getParameter( "userpass" ) != null ) {
			logger.debug( "authentication method: username/password" );
			target = getControllerStore().getLoginUserPassController();
		}
		else if ( request.getParameter( "swipecard" ) != null ) {
			logger.debug( "authentication method: swipe card" );
			target = getControllerStore().getLoginSwipeCardController();
		}
		return target;
	}

	@Override
	public BaseController setup( HttpServletRequest request, HttpServletResponse response ) {
		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		SharpDeviceSession deviceSession = getDeviceSession( request );

		AuthenticationOptions authenticationOptions = api.getAuthenticationOptions( deviceSession.getSystemDeviceId() );
		
		boolean startWithCard = ControllerUtils.isStartWithCard( request, getServletContext() );
		boolean cardLoginBackButtonPressed = deviceSession.getCardLoginBackButtonPressed();
		
		// Card swipe starts automatically only when the device is set to start with a card and
		// back was not pressed on the card login screen.
		boolean doCardSwipeLogin = ( startWithCard && !cardLoginBackButtonPressed );
		
		BaseController target = null;

		// Auto-login takes precedence: a configured user name creates the login session right
		// away, and no credentials are asked for.
		if ( StringUtils.isNotBlank( authenticationOptions.getAutoLoginUserName() ) ) {

			// Auto-login mode
			getSharpManager().createLoginSession( deviceSession, authenticationOptions.getAutoLoginUserName() );
			target = getControllerStore().getCopyOrPrintController();
		}
		else if( doCardSwipeLogin ) { 
			// Start with card mode
			target = getControllerStore().getLoginSwipeCardController();
		}
		else {
			// login choice mode - might forward automatically depending on how many options
			// are enabled on Application Server
			
			int countOptions = 0;
			// Each enabled option overwrites directTarget, so it only matters when exactly one
			// option is enabled; for example, card alone gives a count of 1 and goes straight to
			// card swipe, while two options keep target null and show this page with both flags
			// set.
			BaseController directTarget = null;
			
			if ( authenticationOptions.isAllowLoginByUsernamePassword() ) {
				directTarget = getControllerStore().getLoginUserPassController();
				request.setAttribute( "show_userpass", Boolean.TRUE );
				countOptions++;
			}

			if ( authenticationOptions.isAllowLoginById() ) {
				directTarget = getControllerStore().getLoginIdPinController();
				request.setAttribute( "show_idpin", Boolean.TRUE );
				countOptions++;
			}

			if ( authenticationOptions.isAllowLoginByCard() ) {
				directTarget = getControllerStore().getLoginSwipeCardController();
				request.setAttribute( "show_swipecard", Boolean.TRUE );
				countOptions++;
			}
			
			if ( countOptions == 1 ) {
				target = directTarget;
			}
		}
		// Null keeps loginchoice.jsp as the page to display.
		return target;
	}

}

package biz.brarorex.pcng.ext.device.sharp.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the index page, logging out the current session
 */
public class IndexController extends BaseController {

	private static final Log logger = LogFactory.getLog( IndexController.class );

	/**
	 * The URL at the end of the page which should be resent for a request for this controller
	 */
	@Override
	public String getPageURL() {
		return "/device/sharp_osa/ui/";
	}

	/**
	 * The JSP page corresponding to this controller (relative to the jsp folder)
	 */
	@Override
	public String getPageName() {
		return "index.jsp";
	}

	/**
	 * Both back-button flags are cleared only here, not in setup. When another controller's setup
	 * chain reaches this controller, the flags it just set are kept.
	 */
	@Override
	public BaseController processRequest( HttpServletRequest request, HttpServletResponse response ) {

		// Reset card swipe back button pressed flag
		getDeviceSession( request ).setCardLoginBackButtonPressed( false );
		getDeviceSession( request ).setLoginChoiceBackButtonPressed( false );

		logger.debug( "Logging out device session out index controller" );
		performLogout( request );
		return getControllerStore().getStartController();
	}
	
	@Override
	public BaseController setup( HttpServletRequest request, HttpServletResponse response ) {

		// Never returns null, so reaching this controller always continues the setup chain to the
		// start controller.
		return getControllerStore().getStartController();
	}
	
}

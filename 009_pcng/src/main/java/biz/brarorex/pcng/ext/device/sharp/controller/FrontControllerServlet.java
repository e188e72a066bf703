package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.ext.device.sharp.SharpManagerImpl;
import biz.brarorex.pcng.util.ApplicationException;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The single servlet for the entire of the Sharp device integration. This servlet passes
 * execution through an appropriate controller which allows for logic to be delegated to
 * the controller. This servlet is based on a synchronous MVC pattern
 * and deals with all requests.
 * <p>
 * Basically this controller identifies the controller which applies for the URL, runs that controller, and then dispatches to the appropriate JSP
 */
public class FrontControllerServlet extends HttpServlet {

	private static final Log logger = LogFactory.getLog( FrontControllerServlet.class );

	@Override
	public void init() throws ServletException {
		super.init();
		// The store gets the servlet context here, once at startup, before any request reaches a
		// controller.
		ControllerStore.getInstance().setServletContext( getServletContext() ); // Ensure controllers know about servlet
	}

	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
		if ( logger.isDebugEnabled() ) {
			logger.debug( "GET: " + req.getRequestURI() + " QS: " + req.getQueryString() + " RemoteAddr: " + req.getRemoteAddr() );
		}

		processRequest( req, resp );

		if ( logger.isDebugEnabled() ) {
			logger.debug( "response: " + resp + ",locale=" + resp.getLocale() + ",encoding=" + resp.getCharacterEncoding() );
		}
	}

	@Override
	protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
		if ( logger.isDebugEnabled() ) {
			logger.debug( "POST: " + req.getRequestURI() + " QS: " + req.getQueryString() + " RemoteAddr: " + req.getRemoteAddr() );
		}
		
		processRequest( req, resp );
	}

	/**
	 * Matches the last path segment against each controller's page name. The first match wins, and
	 * a controller with a blank page name never matches. If nothing matches, ApplicationException
	 * is thrown and nothing is dispatched.
	 */
	private void processRequest( HttpServletRequest request, HttpServletResponse response ) {

		String target = getTarget( request );

		// Get the message translator instance and update it into the context
		SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession( request, getServletContext() );
		// The translator is stored before any controller runs, so controllers and the JSP can both
		// read it as "message_translator".
		SharpMessageTranslator translator = SharpMessageTranslator.getInstance( deviceSession, getServletContext() );
		request.setAttribute( "message_translator", translator );

		// Find controller to process the request
		for ( BaseController controller : ControllerStore.getInstance().listAll() ) {
			String pageName = controller.getPageName();
			if ( StringUtils.isNotBlank( pageName ) && pageName.equals( target ) ) {
				logger.debug( "Calling controller for: " + controller.getPageURL() );

				processController( request, response, controller );
				return;
			}
		}

		logger.error( "Unknown controller for : " + target + ". Request URI: " + request.getRequestURI() );
		throw new ApplicationException( "Unknown controller target" );
	}

	private void processController( HttpServletRequest request, HttpServletResponse response, BaseController controller ) {
		// First we run the controller
		if ( logger.isDebugEnabled() ) {
			logger.debug( "Processing request with controller: " + controller.getClass().getSimpleName() );
		}

		// Records whether this request is being handled by the index controller. A blank DeviceId,
		// or one with no session, leaves the flag unchanged.
		String deviceID = request.getParameter( "DeviceId" );
		if ( StringUtils.isNotBlank( deviceID ) ) {
			SharpDeviceSession deviceSession = SharpManagerImpl.getInstance( getServletContext() ).getSharpDeviceSession( deviceID );
			if ( deviceSession != null ) {
				deviceSession.setShowingStartScreen( controller instanceof IndexController );
			}
		}

		BaseController potentialTargetController = controller.processRequest( request, response );

		// Now we run the appropriate setup controller
		BaseController nextController;
		// Each setup either returns null to keep its own page, or returns another controller whose
		// setup runs next. The last controller whose setup returned null is the one whose page is
		// shown.
		do {
			if ( logger.isDebugEnabled() ) {
				String name = "unknown";
				if ( potentialTargetController != null ) {
					name = potentialTargetController.getClass().getSimpleName();
				}
				logger.debug( "Setting up controller: " + name );
			}
			nextController = potentialTargetController;
			potentialTargetController = potentialTargetController.setup( request, response );
		} while ( potentialTargetController != null );

		if ( logger.isDebugEnabled() ) {
			logger.debug( "Dispatching to controller: " + nextController.getClass().getSimpleName() );
		}

		// Now we display the page
		dispatch( request, response, nextController.getPageURL() );
	}

	private String getTarget( HttpServletRequest request ) {
		String pathInfo = request.getPathInfo();
		logger.debug( "Finding target controller for pathInfo: " + pathInfo + " URI: " + request.getRequestURI() );

		// A path such as "/ui/listaccounts.jsp" gives the target "listaccounts.jsp". A trailing
		// slash gives an empty target, which matches no controller.
		if ( !pathInfo.contains( "/" ) ) {
			throw new ApplicationException( "Invalid request URL" );
		}

		String target = pathInfo.substring( pathInfo.lastIndexOf( "/" ) + 1 );

		return target;
	}

	private void dispatch( HttpServletRequest request, HttpServletResponse response, String page ) {
		logger.debug( "Dispatching to page: " + page );

		// Activity is recorded just before the page is forwarded, on every dispatched request.
		updateDeviceSession( request, page );

		ServletContext sc = this.getServletContext();
		RequestDispatcher rd = sc.getRequestDispatcher( page );
		try {
			rd.forward( request, response );
		} catch ( Exception e ) { // Catch-all any error, log it and pass it on
			logger.error( "Unexpected error in Sharp frount controller.", e );
			throw new ApplicationException( "Unable to display page" );
		}
	}

	private void updateDeviceSession( HttpServletRequest request, String currentPage ) {
		// First we attempt  retrieve the deviceID and then the particular device session
		String deviceID = request.getParameter( "DeviceId" );
		String uiSessionId = request.getParameter( "UISessionId" );

		if ( StringUtils.isNotBlank( deviceID ) ) {

			SharpManager sharpManager = SharpManagerImpl.getInstance( getServletContext() );
			SharpDeviceSession deviceSession = sharpManager.getSharpDeviceSession( deviceID );

			if ( deviceSession != null ) {
				// Both updates happen while holding the device session's own lock.
				synchronized ( deviceSession ) {
					
					deviceSession.updateActivity();
					
					// A blank UISessionId keeps the id already stored.
					if ( StringUtils.isNotBlank( uiSessionId ) ) {
						deviceSession.setUiSessionId( uiSessionId );
					}

				}
			}
		}
	}
}

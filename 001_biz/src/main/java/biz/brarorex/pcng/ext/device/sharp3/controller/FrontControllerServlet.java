/*
 * Single entry point for every GET and POST from the Sharp device UI. Each request resolves a
 * target page name from the path or the "target" parameter. It then finds the device session, sets
 * the locale and picks the controller whose page name matches. That controller's processRequest
 * runs first, followed by setup on each controller it leads to, until one returns null. The last
 * controller in that chain has its JSP forwarded or included. The controllers come from the shared
 * ControllerStore, which init fills with the servlet context.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrontControllerServlet extends AutoWiringHttpServlet {
	
	private static final Logger logger = LoggerFactory.getLogger(FrontControllerServlet.class);
	
	private static final long serialVersionUID = 639008628583555630L;
	
	@Override
	public void init() throws ServletException {
		super.init();
		// Must happen before any request is served, because controllers reach Spring beans through
		// this context.
		ControllerStore.getInstance().setServletContext(getServletContext());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		processRequest(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		processRequest(req, resp);
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response) {
        long startTime = System.currentTimeMillis();
        // The name is kept so the finally block can restore it. Pooled threads are reused, and
        // without the restore the prefix would carry over to unrelated work.
        String origThreadName = Thread.currentThread().getName();
        try {
            request.setCharacterEncoding("UTF-8");
            
            // Let's make the thread name a bit more "useful" while this thread processes this request to help identify it when looking through logs.
            if (!origThreadName.startsWith("sharp-ui")) {
                Thread.currentThread().setName("sharp-ui " + request.getRemoteAddr() + " " + origThreadName);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {} QS: {} RemoteAddr: {}",
                        request.getMethod(), request.getRequestURI(), request.getQueryString(), request.getRemoteAddr());
            }
            String target = getTarget(request);
            // False means no registered controller has this page name, including the case where
            // the target is null.
            if (!processRequest(request, response, target)) {
                throw new ApplicationException("Unknown controller for : " + target + ". Request URI: " + request.getRequestURI());
            }
        } catch (Throwable e) {
            logger.error("Error processing request URI: {}, method: {}, error: {}",
                    request.getRequestURI(), request.getMethod(), e.getMessage(), e);
            throw new ApplicationException(e.getMessage(), e);
        } finally {
            logger.debug("Completed sharp UI request: {} - Took: {} ms", request.getRequestURI(), System.currentTimeMillis() - startTime);
            Thread.currentThread().setName(origThreadName);
        }
    }

    private boolean processRequest(final HttpServletRequest request, final HttpServletResponse response,
                                   final String target) {
        // This throws when DeviceId is blank, so such requests fail before any controller is
        // looked up.
        SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(request, getServletContext());
        ExtDeviceIntegrationAPI api = ControllerUtils.getExtDevicesIntegrationAPI(getServletContext());

        // Use locale from config setting - <user's locale> is default
        String localeOverrideOption = null;
        // Without a system device id no override is read, and the browser's request locale is
        // used.
        if (deviceSession.getSystemDeviceId() != null) {
            localeOverrideOption = api.getDeviceConfig(deviceSession.getSystemDeviceId(), "ext-device.locale-override");
        }
        
        // A non-blank override is used as the language code of a new Locale. For example, "fr"
        // gives French whatever the browser sends.
        Locale locale = StringUtils.isBlank(localeOverrideOption) ? request.getLocale() : new Locale(localeOverrideOption);
        request.setAttribute("locale", locale);
        
        for (BaseController controller : ControllerStore.getInstance().listAll()) {
            String pageName = controller.getPageName();
            // Controllers with a blank page name, such as routing-only steps, can never be chosen
            // here. The first match in list order wins.
            if (StringUtils.isNotBlank(pageName) && pageName.equals(target)) {
                logger.debug("Calling controller '{}' for: {}", pageName, controller.getPageURL());
                processController(request, response, controller);
                return true;
            }
        }
        return false;
    }

    private void processController(HttpServletRequest request, HttpServletResponse response, BaseController controller) {
        logger.debug("Processing request with controller: {}", controller.getClass().getSimpleName());
        
        // Check if we are on the index/start page
        updateDeviceSession(request, StringUtils.isBlank(request.getParameter("target")) ? (controller instanceof IndexController) : null);

        BaseController potentialTargetController = controller.processRequest(request, response);

        BaseController nextController = null;
        // Each setup returns the next controller or null, and the last non-null one is the page to
        // render. For example, if processRequest returns EnableDeviceController and its setup
        // returns null, accountConfirmation.jsp is dispatched.
        while (potentialTargetController != null) {
            logger.debug("Setting up controller: {}", potentialTargetController.getClass().getSimpleName());
            nextController = potentialTargetController;
            potentialTargetController = potentialTargetController.setup(request, response);
        }
        
        // When processRequest returns null, or the final controller has no page, nothing is
        // dispatched and the response holds only what the controllers themselves wrote.
        if ((nextController == null) || (nextController.getPageName() == null)) {
            logger.debug("No target controller specified. Skipping dispatch to controller.");
        } else {
            logger.debug("Dispatching to controller: {}", nextController.getClass().getSimpleName());
            dispatch(request, response, nextController.getPageURL());
        }
    }
    
    private String getTarget(HttpServletRequest request) {
        final String pathInfo = request.getPathInfo();

        String target;
        // With no path info, the name comes from the "target" parameter and may be null. A null
        // name matches no controller and ends in the unknown-controller exception.
        if (pathInfo == null) {
            target = request.getParameter("target");
            logger.debug("null pathInfo, target: {}", target);
        } else {
            logger.debug("Finding target controller for pathInfo: {} URI: {}", pathInfo, request.getRequestURI());
            if (pathInfo.contains("/")) {
                // Only the last path segment is used. For example, "/ui/home" gives "home", and a
                // trailing slash gives an empty name that matches nothing.
                target = pathInfo.substring(pathInfo.lastIndexOf('/') + 1);
                logger.debug("pathInfo: {}, target: {}", request.getPathInfo(), target);
            } else {
                throw new ApplicationException("Invalid request URL");
            }
        }
        return target;
    }

    private void dispatch(HttpServletRequest request, HttpServletResponse response, String page) {
        logger.debug("Dispatching to page: {}", page);
        // Passing null records activity and the UI session id without touching the start-screen
        // flag, which processController has already set.
        updateDeviceSession(request, null);
        
        ServletContext sc = getServletContext();
        RequestDispatcher rd = sc.getRequestDispatcher(page);

        try {
            // Requests that carry a "target" parameter get the page included into the current
            // response. All others are forwarded.
            if (request.getParameter("target") != null) {
                rd.include(request, response);
            } else {
                rd.forward(request, response);
            }
        } catch (Exception e) {
            // Dispatch errors are logged and passed on to the outer handler.
            logger.error("Unexpected error in Sharp front controller.", e);
            throw new ApplicationException(e.getMessage(), e);
        }
    }
    
    private void updateDeviceSession(HttpServletRequest request, Boolean showingStartScreen) {
        String deviceID = request.getParameter("DeviceId");
        String uiSessionId = request.getParameter("UISessionId");
        
        if (StringUtils.isNotBlank(deviceID)) {
            SharpManager sharpManager = ControllerUtils.getSharpManager(getServletContext());
            SharpDeviceSession deviceSession = sharpManager.getSharpDeviceSession(deviceID);
            if (deviceSession != null) {
                // Locking on the session object stops concurrent requests for the same device from
                // interleaving these three updates.
                synchronized (deviceSession) {
                    deviceSession.updateActivity();
                    if (showingStartScreen != null) {
                        deviceSession.setShowingStartScreen(showingStartScreen);
                    }
                    if (StringUtils.isNotBlank(uiSessionId)) {
                        deviceSession.setUiSessionId(uiSessionId);
                    }
                }
            }
        }
    }

}

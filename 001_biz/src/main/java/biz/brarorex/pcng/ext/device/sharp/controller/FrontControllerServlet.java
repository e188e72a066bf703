/*
 * Routes each GET and POST from the device's web UI to one controller, chosen by matching the last
 * segment of the request path against each registered controller's page name, ignoring case. The
 * chosen controller's processRequest returns the next controller. setup is then called on that
 * controller and on each controller it returns, until one returns null. The request is forwarded
 * to the page URL of the last controller whose setup ran. Before forwarding, the device session
 * named by the DeviceId parameter has its activity refreshed and its UI session id recorded. A
 * translator built from the device session is placed on the request for the pages.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.util.ApplicationException;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrontControllerServlet extends HttpServlet {

 private static final long serialVersionUID = -4385849946766309872L;
 private static final Logger logger = LoggerFactory.getLogger(FrontControllerServlet.class);

 @Override
 public void init() throws ServletException {
  super.init();
  // Set the servlet context in the controller store.
  ControllerStore.getInstance().setServletContext(getServletContext());
 }

 @Override
 protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
  if (logger.isDebugEnabled()) {
   logger.debug("GET: {} QS: {} RemoteAddr: {}", new Object[] { req.getRequestURI(), req.getQueryString(), req.getRemoteAddr() });
  }
  processRequest(req, resp);

  if (logger.isDebugEnabled()) {
   logger.debug("response: {},locale={},encoding={}", new Object[] { resp, resp.getLocale(), resp.getCharacterEncoding() });
  }
 }

 @Override
 protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
  if (logger.isDebugEnabled()) {
   logger.debug("POST: {} QS: {} RemoteAddr: {}", new Object[] { req.getRequestURI(), req.getQueryString(), req.getRemoteAddr() });
  }
  processRequest(req, resp);
 }

 /**
  * Main processing
  */
 private void processRequest(HttpServletRequest request, HttpServletResponse response) {
  String target = getTarget(request);

  SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(request, getServletContext());
  SharpMessageTranslator translator = SharpMessageTranslator.getInstance(deviceSession, getServletContext());
  // The translator is stored under message_translator so that pages and controllers using this
  // request can translate text for this device session.
  request.setAttribute("message_translator", translator);

  // Controllers are tried in the store's listing order, and the first one whose non-blank page
  // name matches wins. For example, the path /ui/INDEX.jsp gives the target INDEX.jsp, which
  // matches IndexController's index.jsp.
  for (BaseController controller : ControllerStore.getInstance().listAll()) {
   String pageName = controller.getPageName();
   if (StringUtils.isNotBlank(pageName) && pageName.equalsIgnoreCase(target)) {
    logger.debug("Calling controller for: {}", controller.getPageURL());
    processController(request, response, controller);
    return;
   }
  }
  // Should never get here
  logger.error("Unknown controller for : {}. Request URI: {}", target, request.getRequestURI());
  // When no controller matches, the request ends with an ApplicationException and no forward takes
  // place.
  throw new ApplicationException("Unknown controller target");
 }

 /**
  * Process a controller
  */
 private void processController(HttpServletRequest request, HttpServletResponse response, BaseController controller) {

  if (logger.isDebugEnabled()) {
   logger.debug("Processing request with controller: {}", controller.getClass().getSimpleName());
  }

  String deviceID = request.getParameter("DeviceId");
  // The start-screen flag is true only when the matched controller is an IndexController. A blank
  // DeviceId, or an id with no device session, leaves the flag untouched.
  if (StringUtils.isNotBlank(deviceID)) {
   SharpDeviceSession deviceSession = ControllerUtils.getSharpManager(getServletContext()).getSharpDeviceSession(deviceID);
   if (deviceSession != null) {
    deviceSession.setShowingStartScreen(controller instanceof IndexController);
   }
  }

  BaseController potentialTargetController = controller.processRequest(request, response);

  // A controller at this level might know better than a controller at the setup level (that
  // is using the setup method for this controller) so this controller can point to a
  // different target for setup processing
  BaseController nextController;
  // Example: processRequest returns controller A. A.setup returns B, so B.setup runs and returns
  // null. The loop then stops with nextController set to B, and the request is forwarded to B's
  // page URL.
  do {
   if (logger.isDebugEnabled()) {
    String name = "unknown";
    if (potentialTargetController != null) {
     name = potentialTargetController.getClass().getSimpleName();
    }
    logger.debug("Setting up controller: {}", name);
   }
   nextController = potentialTargetController;
   potentialTargetController = potentialTargetController.setup(request, response);
  } while (potentialTargetController != null);

  if (logger.isDebugEnabled()) {
   logger.debug("Dispatching to controller: {}", nextController.getClass().getSimpleName());
  }
  dispatch(request, response, nextController.getPageURL());
 }

 /**
  * The target is the controller we need to call (after transformation)
  */
 private String getTarget(HttpServletRequest request) {
  // i.e. /index or /gosomewhere
  String pathInfo = request.getPathInfo();
  logger.debug("Finding target controller for pathInfo: {} URI: {}", pathInfo, request.getRequestURI());

  // A path with no slash is rejected. Otherwise the target is the text after the last slash:
  // /ui/listaccounts.jsp gives listaccounts.jsp. A trailing slash gives an empty target, which no
  // non-blank page name matches.
  if (!pathInfo.contains("/")) {
   throw new ApplicationException("Invalid request URL");
  }

  return pathInfo.substring(pathInfo.lastIndexOf('/') + 1);
 }

 private void dispatch(HttpServletRequest request, HttpServletResponse response, String page) {
  logger.debug("Dispatching to page: {}", page);

  // Update the device session activity to avoid timing out of sessions.
  updateDeviceSession(request, page);

  // And now... pick up the page and DO THE DISPATCH.
  ServletContext sc = getServletContext();
  // The page is a context-relative path such as /device/sharp_osa/ui/. Any failure while
  // forwarding is logged and rethrown as an ApplicationException that keeps the cause.
  RequestDispatcher rd = sc.getRequestDispatcher(page);

  try {
   rd.forward(request, response);
  } catch (Exception e) {
   logger.error("Unexpected error in Sharp frount controller.", e);
   throw new ApplicationException("Unable to dispatch to page", e);
  }
 }

 /**
  * Nothing changes when DeviceId is blank or has no device session. The stored UI session id is
  * overwritten only when the request carries a non-blank one.
  */
 private void updateDeviceSession(HttpServletRequest request, String currentPage) {
  String deviceID = request.getParameter("DeviceId");
  String uiSessionId = request.getParameter("UISessionId");

  if (StringUtils.isNotBlank(deviceID)) {
   SharpManager sharpManager = ControllerUtils.getSharpManager(getServletContext());
   SharpDeviceSession deviceSession = sharpManager.getSharpDeviceSession(deviceID);
   if (deviceSession != null) {
    // Holding the session's lock keeps the activity update and the UI session id change together,
    // with respect to other code that also synchronizes on this session.
    synchronized (deviceSession) {
     deviceSession.updateActivity();
     if (StringUtils.isNotBlank(uiSessionId)) {
      deviceSession.setUiSessionId(uiSessionId);
     }
    }
   }
  }
 }
}

/*
 * Base of page controllers that form a state machine. Each controller names its JSP; setup returns
 * another controller to forward to, or null to show its own page; processRequest handles the
 * page's submission and returns the next controller. Subclasses reach the device session, manager
 * and integration API through the servlet context, which must be set before those helpers are
 * used. Shared device actions are implemented here with SOAP calls whose exceptions are logged,
 * not thrown: launching the scan app, logging out and showing the top-level screen.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.ext.device.sharp.SoapOutbound;

import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.helper.LogUtil;

import javax.annotation.Nullable;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public abstract class BaseController {

  public static final String DEFAULT_URL_PREFIX = "/device/sharp_osa3/ui/";

  public static final String REQUEST_HEADER_USER_AGENT = "User-Agent";

  public static final String USER_AGENT_SUBSTRING_NETFRONT = "NetFront";

  public static final String JSP_FORWARD_SCAN_PROMPT = "scanPromptForward.jsp";

  public static final String JSP_FORWARD_SCAN_SEND = "scanSendForward.jsp";

  public static final String JSP_FORWARD_SCAN_COMPLETE = "scanCompleteForward.jsp";

  /**
   * Set through setServletContext; every session, manager and API lookup below goes through it.
   */
  private ServletContext _servletContext;

  /**
   * Process the request received - return the Controller to be forwarded to.
   */
  public abstract BaseController processRequest(
      HttpServletRequest request, HttpServletResponse response);

  /**
   * Initialize the execution context of the implementing controller. Returns another controller to
   * forward to, or null to show this controller's page.
   */
  @Nullable
  public abstract BaseController setup(HttpServletRequest request, HttpServletResponse response);

  /**
   * This is the jsp to be processed
   */
  public abstract String getPageName();

  /**
   * returns the url of the current jsp.
   */
  public String getPageURL() {
    // For example, "accountDetails.jsp" gives "/device/sharp_osa3/ui/accountDetails.jsp".
    return DEFAULT_URL_PREFIX + getPageName();
  }

  protected SharpDeviceSession getDeviceSession(HttpServletRequest request) {
    return ControllerUtils.getDeviceSession(request, getServletContext());
  }

  protected SharpManager getSharpManager() {
    return ControllerUtils.getSharpManager(getServletContext());
  }

  public ServletContext getServletContext() {
    return _servletContext;
  }

  public void setServletContext(ServletContext servletContext) {
    _servletContext = servletContext;
  }

  protected void performLogout(HttpServletRequest request) {
    SharpDeviceSession deviceSession = getDeviceSession(request);
    getSharpManager().handleLogout(deviceSession);
  }

  public ExtDeviceIntegrationAPI getExtDevicesIntegrationAPI() {
    return ControllerUtils.getExtDevicesIntegrationAPI(getServletContext());
  }

  /**
   * Returns the controller store which holds instances of controllers the can be part of the state
   * machine.
   */
  public ControllerStore getControllerStore() {
    return ControllerStore.getInstance();
  }

  /**
   * Log the user in to the device and open the scan application.
   */
  public BaseController launchScanApp(
      HttpServletRequest request, SharpDeviceSession session, Logger logger) {
    logger.debug("Launching scan application, logging user in to device.");
    SharpManager sharpManager = getSharpManager();

    SharpLoginSession login = session.getCurrentLogin();
    // The order matters: enable the user session, check scan credit, mark the top screen active,
    // enable the device, and only then launch the scan app over SOAP.
    SharpManager.ActionResponse actionResponse = sharpManager.enableUserSession(session);
    if (!actionResponse.isSuccess()) {
      logger.error("Unable to enable the user session");
      // The message page shows the localized error from the action response and returns to the
      // page chosen by getMessageControllerReturnPage.
      BaseController returnPage =
          getMessageControllerReturnPage(login, session.getSystemDeviceId());
      MessageController mc = getControllerStore().getMessageController();
      mc.setupMessage(
          request,
          Messages.getString(
              request, actionResponse.getErrorMsgKey(), actionResponse.getErrorMsgArgs()),
          returnPage);
      return mc;
    }

    // Insufficient credit stops the launch before the device is enabled or the top-screen flag is
    // set.
    if (!getSharpManager().hasSessionCreditToScan(session)) {
      BaseController returnPage =
          getMessageControllerReturnPage(login, session.getSystemDeviceId());
      MessageController mc = getControllerStore().getMessageController();
      mc.setupMessage(
          request, Messages.getString(request, "ScanPrompt.insufficient-credit"), false, returnPage);
      return mc;
    }
    session.getCurrentLogin().setTopScreenActivated(true);

    actionResponse = sharpManager.enableDevice(session);
    if (!actionResponse.isSuccess()) {
      logger.error("Unable to enable the device for scanning. Resetting session.");
      // A failed device enable sends the device back to its top screen, using the UISessionId
      // request parameter, and restarts at the index controller.
      showTopLevelScreen(session, request.getParameter("UISessionId"), logger);
      return getControllerStore().getIndexController();
    }

    // A failed launch is only logged; the method still returns the message controller, the same as
    // it does on success.
    try {
      SoapOutbound soapOutbound = new SoapOutbound(session);
      soapOutbound.launchScanApp(session.getUiSessionId());
    } catch (Exception e) {
      LogUtil.logSOAPFaultException("Unable to launch device scan application.", e, logger);
    }

    return getControllerStore().getMessageController();
  }

  /** Log the user out of the device. */
  public boolean logout(SharpDeviceSession session, Logger logger) {
    logger.debug("Logging user out of the device.");

    // Returns false only when the SOAP logout throws, and in that case the top-screen flag is left
    // as it was.
    try {
      SoapOutbound soapOutbound = new SoapOutbound(session);
      soapOutbound.logout(session.getUiSessionId());
    } catch (Exception e) {
      LogUtil.logSOAPFaultException("Unable to log user out of device.", e, logger);
      return false;
    }

    // The current login may already be null here, so the flag reset is guarded.
    if (session.getCurrentLogin() != null) {
      session.getCurrentLogin().setTopScreenActivated(false);
    }

    return true;
  }

  // Show the top-level screen, first selecting the configured native function if any.
  public synchronized void showTopLevelScreen(SharpDeviceSession session, String uiSessionId, Logger logger) {
    /**
     * Auto-selection of function
     */
    String selectFunction = getSharpManager()
        .getDeviceConfig(session, "ext-device.sharp_osa.login.select-function");
    // Any configured value other than "DEFAULT" is sent as the native function first; if that call
    // fails, the top-level screen is still requested.
    if (!"DEFAULT".equals(selectFunction)) {
      try {
        SoapOutbound soapOutbound = new SoapOutbound(session);
        soapOutbound.showNativeScreen(session.getUiSessionId(), selectFunction);
      } catch (Exception e) {
        LogUtil.logSOAPFaultException("Unable to call SOAP to set native screen.", e, logger);
      }
    }

    try {
      SoapOutbound soapOutbound = new SoapOutbound(session);
      // Unlike the native-screen call, which uses the session's UI session id, this call uses the
      // id the caller passed in.
      soapOutbound.showTopLevelScreen(uiSessionId);
    } catch (Exception e) {
      LogUtil.logSOAPFaultException("Unable to call SOAP to show top-level screen.", e, logger);
    }
  }

  private BaseController getMessageControllerReturnPage(SharpLoginSession login, long deviceId) {
    // Return to the Account Selection page when the user can pick a shared account,
    // otherwise to the Home page.

    AccountSelectionOptions accountSelectionOptions =
        getExtDevicesIntegrationAPI()
            .getUserAccountSelectionOptions(login.getAuthenticatedUser(), deviceId);

    BaseController returnPage;
    // The selection page is the return target only when options exist, no account is auto-charged,
    // and list or code selection is allowed; for example, an auto-charged account returns to Home
    // even when the list is allowed.
    if (accountSelectionOptions != null
        && accountSelectionOptions.getAutoChargedSharedAccount() == null
        && (accountSelectionOptions.isSharedAccountFromListAllowed()
            || accountSelectionOptions.isSharedAccountWithCodeAllowed())) {
      returnPage = getControllerStore().getAccountSelectionController();
    } else {
      returnPage = getControllerStore().getHomeController();
    }

    return returnPage;
  }
}

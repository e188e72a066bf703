/*
 * Enables a device once a login and account are settled. Setup enables the user session and builds
 * a ready message of up to five lines, stored as request attributes for the page. When the
 * "system.account-confirmation" setting starts with "n", setup goes straight on to the request
 * step. The request step enables the device, marks the login's top screen as activated and asks
 * the device over SOAP to show its top-level screen. It then hands off to the message screen with
 * a press-logout prompt.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.ext.device.sharp.SharpManagerImpl;
import biz.brarorex.pcng.ext.device.sharp.SoapOutbound;
import biz.brarorex.pcng.web.util.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnableDeviceController extends BaseController
{

  private static final String READY_SCREEN_TEXT_KEY = "copier-enabled-text";

  /**
   * Passed as the default to getDeviceMessage; a result equal to it ignoring case, or blank,
   * selects the translated default ready text.
   */
  private static final String DEFAULT_VALUE_MARKER = "DEFAULT";

  private static final String MSG_PRESS_LOGOUT =
      "EnableDeviceController.press-logout";

  private static final String MSG_ACCOUNT = "EnableDeviceController.account";

  private static final String MSG_CURRENT_BALANCE =
      "EnableDeviceController.current-balance";

  private static final String MSG_PERSONAL_ACCOUNT =
      "EnableDeviceController.personal-account";

  private static final String MSG_UNRESTRICTED =
      "EnableDeviceController.unrestricted";

  /**
   * Non-breaking spaces, because the message lines are written into the page as HTML.
   */
  private static final String INDENT = "&nbsp;&nbsp;&nbsp;";

  private static final Log logger =
      LogFactory.getLog(EnableDeviceController.class);

  @Override
  public String getPageName()
  {
    return "enabledevice.jsp";
  }

  @Override
  public BaseController processRequest(
      HttpServletRequest request, HttpServletResponse response)
  {
    SharpDeviceSession session = getDeviceSession(request);
    SharpLoginSession loginSession = session.getCurrentLogin();

    SharpManager sharpManager =
        SharpManagerImpl.getInstance(getServletContext());

    String uiSessionId = request.getParameter("UISessionId");

    // Set only by setup's skip path, so it is absent and false after a normal submit; it is only
    // logged.
    Boolean b = (Boolean) request.getAttribute("pc.skipped-account-confirmation");
    boolean skippedConf = b != null && b;

    SharpManager.ActionResponse actionResponse =
        sharpManager.enableDevice(session);

    // A failure is logged but not returned; the top screen is still shown and the logout message
    // still follows.
    if (!actionResponse.isSuccess()) {
      logger.error("Error occurred enabling device. Skipped confirmation: "
          + skippedConf);
    }

    // Without a login session, the top-screen flag cannot be set, but the flow continues.
    if (loginSession == null) {
      logger.error("There is no login session");
    } else {
      loginSession.setTopScreenActivated(true);
    }

    showTopLevelScreen(session, uiSessionId);

    MessageController mc = getControllerStore().getMessageController();
    mc.setupMessage(request,
        SharpMessageTranslator.xlateStringUsingRequest(request,
            MSG_PRESS_LOGOUT), null);
    return mc;
  }

  @Override
  public BaseController setup(HttpServletRequest request,
      HttpServletResponse response)
  {
    SharpDeviceSession deviceSession = getDeviceSession(request);
    ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

    SharpManager sharpManager =
        SharpManagerImpl.getInstance(getServletContext());

    SharpManager.ActionResponse actionResponse =
        sharpManager.enableUserSession(deviceSession);

    String showText =
        api.getDeviceConfig(deviceSession.getSystemDeviceId(),
            "system.account-confirmation");

    // E.g. " No " trims and lowercases to "no", which skips the screen; any value not starting
    // with "n" shows it.
    boolean skip = showText.trim().toLowerCase().startsWith("n");

    // The session-enable result is checked before building the message, so a failure shows its
    // translated error instead.
    if (!actionResponse.isSuccess()) {
      MessageController mc = getControllerStore().getMessageController();
      mc.setupMessage(
          request,
          SharpMessageTranslator.xlateStringUsingRequest(request,
              actionResponse.getErrorMsgKey(), actionResponse.getErrorMsgArgs()),
          null);
      return mc;
    }

    String msg =
        api.getDeviceMessage(deviceSession.getSystemDeviceId().longValue(),
            READY_SCREEN_TEXT_KEY, DEFAULT_VALUE_MARKER);

    if (StringUtils.isBlank(msg) || msg.toUpperCase().equals(DEFAULT_VALUE_MARKER)) {
      msg =
          SharpMessageTranslator.xlateStringUsingRequest(request,
              "EnableDeviceController.ready-screen-text");
    }

    // Guarantees the account line starts on its own line even when the configured text has no
    // trailing newline.
    if (!msg.endsWith("\n")) {
      msg += "\n";
    }

    msg +=
        INDENT
            + SharpMessageTranslator.xlateStringUsingRequest(request,
                MSG_ACCOUNT) + " ";

    if (deviceSession.getCurrentLogin().getSelectedSharedAccountId() == null) {
      msg +=
          SharpMessageTranslator.xlateStringUsingRequest(request,
              MSG_PERSONAL_ACCOUNT);
    } else {
      // The shared account name is escaped, unlike the translated labels, because it is inserted
      // into HTML.
      msg += StringEscapeUtils.escapeHtml(
          deviceSession.getCurrentLogin().getSelectedSharedAccountName());
    }

    msg += ("\n");

    msg +=
        INDENT
            + SharpMessageTranslator.xlateStringUsingRequest(request,
                MSG_CURRENT_BALANCE) + " ";

    // A negative escrow amount shows the unrestricted label instead of a balance.
    if (deviceSession.getCurrentLogin().getEscrowTransactionDetails().getEscrowAmount() < 0) {
      msg +=
          SharpMessageTranslator.xlateStringUsingRequest(request,
              MSG_UNRESTRICTED);
    } else {
      double balance =
          deviceSession.getCurrentLogin().getEscrowTransactionDetails().getBalance();
      msg += getExtDevicesIntegrationAPI().formatBalance(balance);
    }

    msg += ("\n");

    Long deviceId = deviceSession.getSystemDeviceId();

    // Appended after the last newline, so the released-job count becomes a further line.
    if (getExtDevicesIntegrationAPI().isReleaseAllOnLoginEnabled(deviceId)) {
      // indicate number of jobs released
      int numJobsReleased = deviceSession.getNumberHeldJobsAtLogin();
      msg +=
          SharpMessageTranslator.xlateStringUsingRequest(request,
              "EnableDeviceController.auto-release-jobs",
              Integer.toString(numJobsReleased));
    }

    String[] lines = msg.split("\n", -1);

    // Puts the lines into request attributes - allows for breaking up of
    // messages in JSP front-end.
    for (int i = 0; i < 5; i++) {
      String line = null;

      if (i < lines.length) {
        line = lines[i];
      }

      if (StringUtils.isBlank(line)) {
        line = "&nbsp;";
      }

      request.setAttribute("enable_device_msg_line" + Integer.toString(i),
          line);
    }

    if (skip) {
      logger.debug("Skipping account confirmation screen.");
      // Set before the call so processRequest logs that confirmation was skipped.
      request.setAttribute("pc.skipped-account-confirmation", true);
      // The request step's message controller is returned from setup, so the confirmation page is
      // never rendered.
      return processRequest(request, response);
    }

    return null;

  }

  /**
   * The store holds a single instance of this controller, so synchronizing on it serializes
   * top-screen calls from all devices. Exceptions are logged and swallowed so the message screen
   * still follows.
   */
  private synchronized void showTopLevelScreen(
      SharpDeviceSession session, String uiSessionId)
  {
    try {
      SoapOutbound soapOutbound = new SoapOutbound(session);
      soapOutbound.showTopLevelScreen(uiSessionId);
    } catch (Exception e) {
      WebUtils.logSOAPFaultException(
          "Unable to call SOAP to show top-level screen.", e, logger);
    }
  }

}

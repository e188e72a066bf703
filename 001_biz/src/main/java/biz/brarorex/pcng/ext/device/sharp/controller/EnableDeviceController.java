/*
 * Enables the copier for the logged-in user and shows a confirmation screen with the chosen
 * account and balance, then hands control to the device's top-level screen. setup asks
 * SharpManager to enable the user session and builds five display lines into request attributes
 * for enabledevice.jsp. It then either stops for confirmation or, when account confirmation is
 * off, calls processRequest at once. processRequest enables the device, marks the login's top
 * screen as active, asks the device over SOAP to show its top-level screen, and leaves a
 * press-logout message.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.ext.device.sharp.SoapOutbound;

import com.papercut.server.lang.helper.LogUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnableDeviceController extends BaseController
{
    private static final Logger logger = LoggerFactory.getLogger(EnableDeviceController.class);

    /**
     * Device message key for the ready-screen text. DEFAULT_VALUE_MARKER is passed as its fallback
     * and is also taken to mean that the translated built-in text should be used.
     */
    private static final String READY_SCREEN_TEXT_KEY = "copier-enabled-text";

    private static final String DEFAULT_VALUE_MARKER = "DEFAULT";

    private static final String MSG_PRESS_LOGOUT = "EnableDeviceController.press-logout";

    private static final String MSG_ACCOUNT = "EnableDeviceController.account";

    private static final String MSG_CURRENT_BALANCE = "EnableDeviceController.current-balance";

    private static final String MSG_PERSONAL_ACCOUNT = "EnableDeviceController.personal-account";

    private static final String MSG_UNRESTRICTED = "EnableDeviceController.unrestricted";

    /**
     * Three non-breaking spaces placed before the account and balance lines, so the page shows
     * them indented under the ready text.
     */
    private static final String INDENT = "&nbsp;&nbsp;&nbsp;";


    public String getPageName()
    {
        return "enabledevice.jsp";
    }

    public BaseController processRequest(final HttpServletRequest request, final HttpServletResponse response)
    {
        final SharpDeviceSession session = getDeviceSession(request);
        final SharpLoginSession loginSession = session.getCurrentLogin();
        String uiSessionId = request.getParameter("UISessionId");

        // Set by setup when it skips confirmation and absent when the user confirmed on the
        // screen, so null counts as false.
        final Boolean skipped = (Boolean) request.getAttribute("pc.skipped-account-confirmation");
        final boolean skippedConf = ((skipped != null) && skipped);

        // A failed enable is only logged; the top screen is still activated and the press-logout
        // message is still shown.
        final SharpManager.ActionResponse actionResponse = getSharpManager().enableDevice(session);
        if (!actionResponse.isSuccess())
        {
            logger.error("Error occurred enabling device. Skipped confirmation: {}", skippedConf);
        }
        if (loginSession == null)
        {
            logger.error("There is no login session");
        }
        else
        {
            loginSession.setTopScreenActivated(true);
        }

        // Called whether or not enabling succeeded. SOAP failures are logged inside this call and
        // never propagate out of it.
        showTopLevelScreen(session, uiSessionId);

        final MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_PRESS_LOGOUT), null);
        return mc;
    }

    public BaseController setup(final HttpServletRequest request, final HttpServletResponse response)
    {
        final SharpDeviceSession deviceSession = getDeviceSession(request);

        final ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        final SharpManager sharpManager = getSharpManager();

        final SharpManager.ActionResponse actionResponse = sharpManager.enableUserSession(deviceSession);

        // Read before the enable result is checked but only used after the display lines are
        // built; a failed enable returns the error message first.
        final boolean skip = !api.isAccountConfirmationEnabled(deviceSession.getSystemDeviceId());
        if (!actionResponse.isSuccess())
        {
            final MessageController mc = getControllerStore().getMessageController();
            // The error key and its arguments come from SharpManager's response and are translated
            // through the request.
            mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request,
                    actionResponse.getErrorMsgKey(), actionResponse.getErrorMsgArgs()), null);

            return mc;
        }

        String msg = api.getDeviceMessage(deviceSession.getSystemDeviceId(), READY_SCREEN_TEXT_KEY, DEFAULT_VALUE_MARKER);
        // The configured text is replaced by the built-in translation when it is blank or equals
        // the marker in any letter case, e.g. "default".
        if (StringUtils.isBlank(msg) || msg.equalsIgnoreCase(DEFAULT_VALUE_MARKER))
        {
            msg = SharpMessageTranslator.xlateStringUsingRequest(request, "EnableDeviceController.ready-screen-text");
        }

        // Ensures the account line starts on its own line after the ready text.
        if (!msg.endsWith("\n"))
        {
            msg += "\n";
        }

        msg += INDENT + SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ACCOUNT) + " ";
        // No shared account id means the personal account is in use, so its label is shown. A
        // shared account's name is HTML-escaped because the lines are rendered as markup.
        if (deviceSession.getCurrentLogin().getSelectedSharedAccountId() == null)
        {
            msg += SharpMessageTranslator.xlateStringUsingRequest(request, MSG_PERSONAL_ACCOUNT);
        }
        else
        {
            msg += StringEscapeUtils.escapeHtml(deviceSession.getCurrentLogin().getSelectedSharedAccountName());
        }
        msg += "\n";

        msg += INDENT + SharpMessageTranslator.xlateStringUsingRequest(request, MSG_CURRENT_BALANCE) + " ";
        // A negative escrow amount shows the unrestricted label instead of a balance.
        if (deviceSession.getCurrentLogin().getEscrowTransactionDetails().getEscrowAmount() < 0.0)
        {
            msg += SharpMessageTranslator.xlateStringUsingRequest(request, MSG_UNRESTRICTED);
        }
        else
        {
            final double balance = deviceSession.getCurrentLogin().getEscrowTransactionDetails().getBalance();
            msg += getExtDevicesIntegrationAPI().formatBalance(balance);
        }
        msg += "\n";

        final Long deviceId = deviceSession.getSystemDeviceId();
        final String username  =
          (deviceSession.getCurrentLogin() != null) ?
            deviceSession.getCurrentLogin().getAuthenticatedUser() :
            null;

        // The released-jobs text is appended with no trailing newline, so it fills the line left
        // empty after the balance.
        if (getExtDevicesIntegrationAPI().isReleaseAllOnLoginEnabled(deviceId, username))
        {
          final int numJobsReleased = deviceSession.getNumberHeldJobsAtLogin();
          msg += SharpMessageTranslator.xlateStringUsingRequest(request,
            "EnableDeviceController.auto-release-jobs",
            Integer.toString(numJobsReleased));
        }

        // The -1 limit keeps trailing empty strings. For example, ready text "Ready", then the
        // account line, then the balance line ending in a newline splits into four elements, the
        // last one empty.
        final String[] lines = msg.split("\n", -1);
        for (int i = 0; i < 5; i++)
        {
          String line = null;
          if (i < lines.length)
          {
            line = lines[i];
          }

          if (StringUtils.isBlank(line))
          {
            line = "&nbsp;";
          }
          request.setAttribute("enable_device_msg_line" + i, line);
        }
        if (skip)
        {
            logger.debug("Skipping account confirmation screen.");
            request.setAttribute("pc.skipped-account-confirmation", true);
            // The attribute lets processRequest log that confirmation was skipped. Its result, the
            // press-logout message controller, is returned in place of showing this page.
            return processRequest(request, response);
        }
        return null;
    }

    /**
     * Synchronized on this controller, which ControllerStore holds as a single shared instance, so
     * calls that show the top-level screen run one at a time.
     */
    private synchronized void showTopLevelScreen(final SharpDeviceSession session, String uiSessionId)
    {
        try
        {
            final SoapOutbound soapOutbound = new SoapOutbound(session);
            soapOutbound.showTopLevelScreen(uiSessionId);
        }
        catch (Exception e)
        {
            LogUtil.logSOAPFaultException("Unable to call SOAP to show top-level screen.", e, logger, new Object[0]);
        }
    }
}

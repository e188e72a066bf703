/*
 * Runs the start screen of a Sharp device session. setup reads the device's authentication options
 * and sets one empty request attribute for each enabled method. When exactly one selectable method
 * is username/password or ID, setup returns that login controller so the start page is skipped.
 * Otherwise it returns null and puts a welcome message on the request. processRequest then looks
 * at which parameter the submitted page carries and returns the controller for the chosen method,
 * or the index controller for "back".
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartController
        extends
        BaseController
{
    /**
     * Per-device message key for an override of the start text; the same key name is used by the
     * Toshiba welcome-text setting.
     */
    private static final String START_SCREEN_TEXT_KEY = "welcome-text";
    /**
     * Passed as the fallback to getDeviceMessage and compared case-insensitively, so "default" or
     * "Default" also mean that no override is set.
     */
    private static final String DEFAULT_VALUE_MARKER  = "DEFAULT";

    private static final Log    logger                = LogFactory.getLog(StartController.class);

    public String getPageName()
    {
        return "start.jsp";
    }

    /**
     * Parameters are tested in a fixed order (back, autoLogin, idpin, userpass, cardNo), and only
     * the first one present is acted on; if none is present the result is null.
     */
    public BaseController processRequest(
            HttpServletRequest request,
            HttpServletResponse response)
    {

        SharpDeviceSession deviceSession = getDeviceSession(request);

        // Checked before any login parameter, so a request carrying both "back" and a login choice
        // goes back to the index.
        if (request.getParameter("back") != null)
        {
            IndexController ic = getControllerStore().getIndexController();

            return ic;
        }

        BaseController targetController = null;

        // What authentication method was selected?
        if (request.getParameter("autoLogin") != null)
        {
            logger.debug("authentication method: auto login");
            // Skip to the finishing touch.

            ExtDeviceIntegrationAPI deviceSpi = getExtDevicesIntegrationAPI();
            // The options are fetched again here rather than reused from setup, so the auto-login
            // user name is the one configured at submit time.
            AuthenticationOptions authOptions = deviceSpi.getAuthenticationOptions(deviceSession.getSystemDeviceId());

            // Opens a login session for the configured auto-login user with no credential step,
            // then moves straight to the login message page.
            getSharpManager().createLoginSession(deviceSession, authOptions.getAutoLoginUserName());

            targetController = ControllerUtils.getControllerStore().getLoginMessageController();
        }
        else if (request.getParameter("idpin") != null)
        {
            logger.debug("authentication method: id/pin");
            // Go to the login with id/pin page
            request.setAttribute("fromSelection", "");
            // The empty "fromSelection" attribute set just above marks that the ID/PIN page was
            // reached from this selection screen; the username/password branch sets the same
            // marker.
            targetController = getControllerStore().getLoginIdPinController();
        }
        else if (request.getParameter("userpass") != null)
        {
            logger.debug("authentication method: username/password");
            // Go to the login with username/password page
            request.setAttribute("fromSelection", "");
            targetController = getControllerStore().getLoginUserPassController();
        }
        else if (request.getParameter("cardNo") != null)
        {
            logger.debug("authentication method: swipe card");
            // Go to the login with card controller
            targetController = getControllerStore().getLoginSwipeCardController().processRequest(request, response);
        }

        return targetController;
    }

    /**
     * Only auto login, username/password and ID are counted as selectable options; card swipe sets
     * its attribute but never adds to authOptionCount.
     */
    public BaseController setup(
            HttpServletRequest request,
            HttpServletResponse response)
    {

        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        AuthenticationOptions authOptions = api.getAuthenticationOptions(deviceSession.getSystemDeviceId());

        BaseController targetController = null;

        // count the auth options
        int authOptionCount = 0;

        // isNotBlank means an auto-login name that is empty or only whitespace does not enable
        // auto login.
        if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName()))
        {
            request.setAttribute("autoLogin", "");
            authOptionCount++;
        }

        if (authOptions.isAllowLoginByUsernamePassword())
        {
            request.setAttribute("username", "");
            authOptionCount++;
        }

        if (authOptions.isAllowLoginById())
        {
            request.setAttribute("idNumber", "");
            authOptionCount++;
        }

        if (authOptions.isAllowLoginByCard())
        {
            request.setAttribute("swipeCard", "");
        }

        // Example: username/password plus card enabled gives a count of 1, so the start page is
        // skipped even though card swipe is allowed. If auto login is the single option, neither
        // branch matches and the start page is shown.
        if ((authOptionCount == 1) && authOptions.isAllowLoginByUsernamePassword())
        {
            targetController = getControllerStore().getLoginUserPassController();
        }
        else if ((authOptionCount == 1) && authOptions.isAllowLoginById())
        {
            targetController = getControllerStore().getLoginIdPinController();
        }
        else
        {
            // get any configured message override
            String welcomeText = api.getDeviceMessage(deviceSession.getSystemDeviceId(), START_SCREEN_TEXT_KEY, DEFAULT_VALUE_MARKER);

            if (StringUtils.isBlank(welcomeText) || welcomeText.toUpperCase().equals(DEFAULT_VALUE_MARKER))
            {
                // no override configured: build the prompt from the resource messages
                request.setAttribute("message", Messages.getString(request, "StartPrompt.welcome1") + "\n\n"
                        + ((authOptions.isAllowLoginByCard() //
                                ? (authOptionCount == 0 ? Messages.getString(request, "StartPrompt.swipeOnly") //
                                        : Messages.getString(request, "StartPrompt.swipeOrSelect"))
                                : (authOptionCount == 1 ? Messages.getString(request, "StartPrompt.pressButton") : //
                                        Messages.getString(request, "StartPrompt.selectMethod")))));
            }
            else
            {
                // use overridden text
                request.setAttribute("message", welcomeText);
            }

        }

        // Null when the start page is to be shown; otherwise the single login controller picked
        // above.
        return targetController;
    }
}

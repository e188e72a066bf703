/*
 * Handles username and password login: setup prepares the prompt and keyboard hints for
 * loginUsername.jsp, and processRequest checks the submitted credentials through the device
 * integration API. A card number in the form goes to the swipe-card controller instead, and back
 * goes to the index. On success the login session is created and the username and password are
 * cached on it before the login message screen. On failure the API's error text is shown with a
 * return to the index.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginUserPassController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(LoginUserPassController.class);

    private static final String START_SCREEN_TEXT_KEY = "welcome-text";

    private static final String DEFAULT_VALUE_MARKER = "DEFAULT";

    @Override
    public String getPageName() {
        return "loginUsername.jsp";
    }

    @Override
    public BaseController processRequest(final HttpServletRequest request, final HttpServletResponse response) {
        BaseController target = null;

        // Back is tested before cardNo, so a form that carries both goes back.
        if (request.getParameter("back") != null) {
            target = getControllerStore().getIndexController();
        } else if (request.getParameter("cardNo") != null) {
            logger.debug("authentication method: swipe card");
            target = getControllerStore().getLoginSwipeCardController().processRequest(request, response);
        } else {
            final String username = request.getParameter("username");
            final String password = request.getParameter("password");

            final SharpDeviceSession deviceSession = getDeviceSession(request);

            final ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
            final UserPasswordAuthResponse userPassAuthResponse =
                    api.authenticateUserWithPassword(deviceSession.getSystemDeviceId(), username, password);

            if (userPassAuthResponse.getStatus() == GeneralAuthStatus.SUCCESS) {
                // Unlike the card and ID paths, no obtain-credentials flag is passed; the
                // credentials the user typed are cached on the new login instead.
                getSharpManager().createLoginSession(deviceSession, userPassAuthResponse.getUserName());
                // Must follow createLoginSession, since it writes to the login returned by
                // getCurrentLogin.
                deviceSession.getCurrentLogin().setCachedCredentials(username, password);
                deviceSession.setNumberHeldJobsAtLogin(userPassAuthResponse.getAutoReleasedJobs());
                target = getControllerStore().getLoginMessageController();
            } else {
                final MessageController messageController = getControllerStore().getMessageController();
                // The response's error string is shown as given, with no message key lookup.
                messageController.setupMessage(request, userPassAuthResponse.getError(),
                        getControllerStore().getIndexController());
                target = messageController;
            }
        }

        return target;
    }

    @Override
    public BaseController setup(final HttpServletRequest request, final HttpServletResponse response) {
        final ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        final SharpDeviceSession deviceSession = getDeviceSession(request);
        final AuthenticationOptions authenticationOptions =
                api.getAuthenticationOptions(deviceSession.getSystemDeviceId());

        // Same rule as the ID screen: card login is offered only when fromSelection is absent and
        // the device allows it.
        final boolean allowSwipeCard = request.getAttribute("fromSelection") == null
                && authenticationOptions.isAllowLoginByCard();
        if (allowSwipeCard) {
            request.setAttribute("swipeCard", "");
        }

        // istyle3 is set with an empty value, and only when the device's default keyboard is
        // one-byte.
        if (getSharpManager().isDefault1ByteKeyboard(deviceSession)) {
            request.setAttribute("istyle3", "");
        }

        //! Customized welcome message, if available.
        final String custom = api.getDeviceMessage(deviceSession.getSystemDeviceId(), START_SCREEN_TEXT_KEY,
                DEFAULT_VALUE_MARKER);
        // Custom welcome text is used unless it is blank or equals DEFAULT ignoring case.
        // Otherwise the built-in prompt mentions swiping only when card login is offered.
        request.setAttribute("message", (!StringUtils.isBlank(custom)
                && !custom.equalsIgnoreCase(DEFAULT_VALUE_MARKER))
                ? custom
                : ((allowSwipeCard)
                        ? Messages.getString(request, "LoginProfile.swipeOrUsernamePasswordPrompt")
                        : Messages.getString(request, "LoginProfile.usernamePasswordPrompt")));
        return null;
    }

}

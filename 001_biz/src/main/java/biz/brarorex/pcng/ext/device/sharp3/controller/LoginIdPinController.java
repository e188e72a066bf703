/*
 * Runs the ID-number login screen: setup fills the request attributes that loginIdNumber.jsp uses
 * to shape the ID and PIN fields and the prompt, and processRequest handles the submitted form. A
 * submission is a back action, a card swipe handed whole to the swipe-card controller, or an ID
 * and PIN checked through the device integration API. The returned controller is the next screen.
 * Success leads to the login message screen, a needed new PIN leads to PIN association, and
 * anything else leads to the shared message screen, which returns to the index controller.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginIdPinController extends BaseController {

    /**
     * Key of the device message that replaces the built-in prompts as the welcome text.
     */
    private static final String START_SCREEN_TEXT_KEY = "welcome-text";

    /**
     * Passed as the default for the welcome-text lookup and then read as "no custom text",
     * compared ignoring case.
     */
    private static final String DEFAULT_VALUE_MARKER = "DEFAULT";

    private static final Logger logger = LoggerFactory.getLogger(LoginIdPinController.class);

    @Override
    public String getPageName() {

        return "loginIdNumber.jsp";
    }

    @Override
    public BaseController processRequest(final HttpServletRequest request, final HttpServletResponse response) {
        BaseController target;
        // Checked first, so a back action wins even when the form also carries a card number or an
        // ID.
        if (request.getParameter("back") != null) {
            target = getControllerStore().getIndexController();
        } else if (request.getParameter("cardNo") != null) {
            logger.debug("authentication method: swipe card");
            // A card swipe on this screen goes to the swipe-card controller with the same request,
            // so its outcome and next screen apply here unchanged.
            target = getControllerStore().getLoginSwipeCardController().processRequest(request, response);
        } else {
            final String idNumber = request.getParameter("idNumber");
            // The pin parameter may be absent from the form, and the value, null or not, goes to
            // the API unchanged.
            final String pinNo = request.getParameter("pin");

            final ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
            final SharpDeviceSession deviceSession = getDeviceSession(request);

            final CardIDAuthResponse authResponse =
                    api.authenticateUserWithID(deviceSession.getSystemDeviceId(), idNumber, pinNo);

            // The status belongs to one of two enum families, so each is tested with instanceof
            // before it is compared with its constants; a status of neither kind falls to the last
            // branch.
            if (authResponse.getStatus() instanceof GeneralAuthStatus) {
                if (authResponse.getStatus() == GeneralAuthStatus.SUCCESS) {
                    // Success opens the login session on the device session before the count of
                    // auto-released jobs is stored on it.
                    getSharpManager().createLoginSession(deviceSession, authResponse.getUserName(),
                            authResponse.isObtainCredentials());
                    target = getControllerStore().getLoginMessageController();
                    deviceSession.setNumberHeldJobsAtLogin(authResponse.getAutoReleasedJobs());
                } else {
                    final MessageController messageController = getControllerStore().getMessageController();
                    messageController.setupMessage(request, authResponse.getStatus().getDescription(),
                            getControllerStore().getIndexController());
                    target = messageController;
                }
            } else if (authResponse.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
                if (authResponse.getStatus() == CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED) {
                    logger.debug("ID authentication: new pin required");
                    // Flags the session as ID-based and saves the ID in the tentative card number
                    // slot. The swipe-card path fills the same slot with a card number before it
                    // reaches the same PIN association controller.
                    deviceSession.setIsIdNotCard(true);
                    deviceSession.setTentativeCardNo(idNumber);
                    target = getControllerStore().getPinAssociationController();
                    deviceSession.setNumberHeldJobsAtLogin(authResponse.getAutoReleasedJobs());
                } else {
                    // Any other card status is reported by its own description, and the message
                    // screen leads back to the index controller.
                    final MessageController messageController = getControllerStore().getMessageController();
                    messageController.setupMessage(request, authResponse.getStatus().getDescription(),
                            getControllerStore().getIndexController());
                    target = messageController;
                }
            } else {
                final MessageController messageController = getControllerStore().getMessageController();
                messageController.setupMessage(request, authResponse.getStatus().getDescription(),
                        getControllerStore().getIndexController());
                target = messageController;
            }
        }

        return target;
    }

    @Override
    public BaseController setup(final HttpServletRequest request, final HttpServletResponse response) {
        final SharpDeviceSession deviceSession = getDeviceSession(request);

        final ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        final AuthenticationOptions authenticationOptions =
                api.getAuthenticationOptions(deviceSession.getSystemDeviceId());

        // Card login is offered only when the fromSelection request attribute is absent and the
        // device options allow it. The swipeCard attribute gets an empty value, so its presence
        // alone is the flag.
        final boolean allowSwipeCard = request.getAttribute("fromSelection") == null
                && authenticationOptions.isAllowLoginByCard();
        if (allowSwipeCard) {
            request.setAttribute("swipeCard", "");
        }

        //! ID number input
        if (authenticationOptions.isMaskIdNumber()) {
            //! mask the ID number.
            request.setAttribute("idInputType", "type='password'");
            // With masking on, the style depends only on the ID number-pad setting; the unmasked
            // branch also consults the one-byte keyboard setting and may leave the style empty.
            request.setAttribute("idInputStyle",
                    getSharpManager().isLoginIdNumberPad(getDeviceSession(request)) ? "istyle='4'" : "istyle='10'");
        } else {
            //! don't mask the ID number.
            request.setAttribute("idInputType", "type='text'");
            if (getSharpManager().isLoginIdNumberPad(deviceSession)) {
                request.setAttribute("idInputStyle", "istyle='4'");
            } else {
                // With neither a number pad nor a default one-byte keyboard, idInputStyle is set
                // to an empty string.
                request.setAttribute("idInputStyle", getSharpManager().isDefault1ByteKeyboard(deviceSession)
                        ? "istyle='3'"
                        : "");
            }
        }

        //! ID Pin input
        if (authenticationOptions.isPinRequiredForId()) {
            // show_pin and pinInputStyle are set only when ID login requires a PIN; otherwise both
            // stay unset.
            request.setAttribute("show_pin", Boolean.TRUE);
            request.setAttribute("pinInputStyle",
                    getSharpManager().isLoginPinNumberPad(getDeviceSession(request)) ? "istyle='4'" : "istyle='10'");
        }

        //! Customized welcome message, if available.
        final String custom = api.getDeviceMessage(deviceSession.getSystemDeviceId(), START_SCREEN_TEXT_KEY,
                DEFAULT_VALUE_MARKER);
        // The device's welcome text wins unless it is blank or equals the marker in any case, and
        // since the marker is also the lookup default, unset text falls to a built-in prompt.
        // Example: with text "default", card allowed and PIN required, the prompt is
        // LoginProfile.swipeOrIdPinPrompt; with card not allowed and no PIN, it is
        // LoginProfile.idPrompt.
        request.setAttribute("message", (!StringUtils.isBlank(custom)
                && !custom.equalsIgnoreCase(DEFAULT_VALUE_MARKER))
                ? custom
                : ((allowSwipeCard)
                        ? ((authenticationOptions.isPinRequiredForId())
                                ? Messages.getString(request, "LoginProfile.swipeOrIdPinPrompt")
                                : Messages.getString(request, "LoginProfile.swipeOrIdPrompt"))
                        : ((authenticationOptions.isPinRequiredForId())
                                ? Messages.getString(request, "LoginProfile.idPinPrompt")
                                : Messages.getString(request, "LoginProfile.idPrompt"))));
        // setup never returns another controller here, whatever the options.
        return null;
    }
}

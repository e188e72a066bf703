/*
 * Drives the ID-number login screen, with an optional PIN, on the Sharp device UI. setup fills
 * request attributes that the page reads to decide on masking the ID, showing a PIN field,
 * offering card swipe, choosing a keyboard style and choosing the prompt text. processRequest then
 * handles the submitted form. A back request returns to the index and a card number is handed to
 * the swipe-card controller. Otherwise the ID and PIN are authenticated, and the resulting status
 * picks the next controller.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.GeneralAuthStatus;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginIdPinController extends BaseController {

    private static final String START_SCREEN_TEXT_KEY = "welcome-text";
    private static final String DEFAULT_VALUE_MARKER = "DEFAULT";
    private static final Log logger = LogFactory.getLog(LoginIdPinController.class);

    @Override
    public String getPageName() {
        return "loginIdNumber.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

        if (request.getParameter("back") != null) {
            IndexController ic = getControllerStore().getIndexController();
            return ic;
        }
        BaseController target = null;

        // A card number on this page means the user swiped instead of typing an ID. The swipe-card
        // controller does the whole authentication, and the controller it returns is used as is.
        if (request.getParameter("cardNo") != null) {
            // swipe card request
            logger.debug("authentication method: swipe card");
            target = getControllerStore().getLoginSwipeCardController().processRequest(request, response);

        } else {

            String idNumber = request.getParameter("idNumber");
            String pinNo = request.getParameter("pin");
            ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
            SharpDeviceSession deviceSession = getDeviceSession(request);
            // Either field is null if the form did not send it, and is passed to the API
            // unchanged.
            CardIDAuthResponse car = api.authenticateUserWithID(
                    deviceSession.getSystemDeviceId(),
                    idNumber, pinNo);

            if (car.getStatus() instanceof GeneralAuthStatus) {
                switch ((GeneralAuthStatus) car.getStatus()) {
                // The login session is created before moving on to the login message screen, and
                // the count of auto-released jobs is kept on the device session.
                case SUCCESS:
                    getSharpManager().createLoginSession(deviceSession,
                            car.getUserName());
                    target = getControllerStore().getLoginMessageController();

                    deviceSession.setNumberHeldJobsAtLogin(car.getAutoReleasedJobs());

                    break;
                default:
                    MessageController mc = getControllerStore().getMessageController();
                    mc.setupMessage(request, car.getStatus().getDescription(),
                            getControllerStore().getIndexController());
                    target = mc;
                    break;
                }
            } else if (car.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
                switch ((CardIDAuthResponse.CardIDAuthStatus) car.getStatus()) {
                // The ID is stored in the tentative card number with setIsIdNotCard(true), so it
                // is not treated as a card number; the swipe-card path sets the same flag to
                // false.
                case NEW_PIN_REQUIRED:
                    logger.debug("ID authentication: new pin required");
                    deviceSession.setIsIdNotCard(true);
                    deviceSession.setTentativeCardNo(idNumber); // this is not card!
                    target = getControllerStore().getPinAssociationController();

                    deviceSession.setNumberHeldJobsAtLogin(car.getAutoReleasedJobs());

                    break;

                // Any other status shows the API's own description, then returns to the index
                // screen.
                default:
                    MessageController mc = getControllerStore().getMessageController();
                    mc.setupMessage(request, car.getStatus().getDescription(),
                            getControllerStore().getIndexController());
                    target = mc;
                    break;

                }
            } else {
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, car.getStatus().getDescription(),
                        getControllerStore().getIndexController());
                target = mc;

            }
        }
        return target;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {

        // maskId, swipeCard and istyle3 carry empty strings, so only whether each attribute is
        // present conveys anything.
        SharpDeviceSession deviceSession = getDeviceSession(request);
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

        AuthenticationOptions authenticationOptions = api.getAuthenticationOptions(deviceSession
                .getSystemDeviceId());
        if (authenticationOptions.isMaskIdNumber()) {
            request.setAttribute("maskId", "");
        }
        if (authenticationOptions.isPinRequiredForId()) {
            request.setAttribute("show_pin", Boolean.TRUE);
        }

        // swipe card opt, if currently selected authentication option is not id
        boolean allowSwipeCard = (request.getAttribute("fromSelection") == null) &&
                authenticationOptions.isAllowLoginByCard();

        // A request that carries a fromSelection attribute withholds the swipe option even when
        // card login is allowed.
        if (allowSwipeCard) {
            // swipe card authentication is also supported so send this option to the page.
            request.setAttribute("swipeCard", "");
        }

        if (getSharpManager().isDefault1ByteKeyboard(deviceSession)) {
            request.setAttribute("istyle3", ""); // no unicode capable keyboard
        }

        // The DEFAULT marker is passed as the third argument. A blank result, or one that
        // upper-cases to DEFAULT, falls back to a built-in prompt.
        final String custom = api.getDeviceMessage(
                deviceSession.getSystemDeviceId(), START_SCREEN_TEXT_KEY, DEFAULT_VALUE_MARKER);

        // Four localized prompts cover the combinations: swipe allowed with or without a PIN, and
        // ID only with or without a PIN.
        request.setAttribute("message",
                (StringUtils.isBlank(custom) || (custom.toUpperCase().equals(DEFAULT_VALUE_MARKER))) ?
                        (allowSwipeCard ? (authenticationOptions.isPinRequiredForId() ?
                                Messages.getString(request, "LoginProfile.swipeOrIdPinPrompt") :
                                Messages.getString(request, "LoginProfile.swipeOrIdPrompt")) :
                                (authenticationOptions.isPinRequiredForId() ?
                                        Messages.getString(request, "LoginProfile.idPinPrompt") :
                                        Messages.getString(request, "LoginProfile.idPrompt"))) : custom);

        // Returns null rather than a controller; LoginMessageController returns a controller from
        // setup only to skip its own page.
        return null;
    }

}

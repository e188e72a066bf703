/*
 * Drives the start screen of the Sharp device UI. setup decides which login methods to offer, or
 * skips straight to the only typed method available. processRequest maps the button the user
 * pressed to the next controller. Both methods read the SharpDeviceSession from the request and
 * fetch the device's authentication options from the integration API by its system device id. Auto
 * login and guest access create a login session through SharpManager, record the auto-released job
 * count on the session and go to the login message controller. Guest access also sets the
 * session's guest flag, which setup clears again.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartController extends BaseController {

    private static final Logger logger =
            LoggerFactory.getLogger(StartController.class);

    /**
     * Key of the per-device message that replaces the built-in start prompt.
     */
    private static final String START_SCREEN_TEXT_KEY = "welcome-text";

    /**
     * Means "use the built-in text". It is passed as the default to getDeviceMessage and is also
     * accepted as the guest button label.
     */
    private static final String DEFAULT_VALUE_MARKER = "DEFAULT";

    @Override
    public String getPageName() {

        return "start.jsp";
    }

    @Override
    public BaseController processRequest(
            HttpServletRequest request,
            HttpServletResponse response) {

        SharpDeviceSession deviceSession = getDeviceSession(request);

        // The back parameter is checked first, so it wins over any login parameter sent with it.
        if (request.getParameter("back") != null) {

            return getControllerStore().getIndexController();
        }

        // Stays null when the request carries none of the known parameters. Otherwise the first
        // matching parameter, in the order below, chooses the target.
        BaseController target = null;

        if (request.getParameter("autoLogin") != null) {
            logger.debug("authentication method: auto login");
            ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
            final AuthenticationOptions authenticationOptions = api
                        .getAuthenticationOptions(deviceSession
                                .getSystemDeviceId());
            // This branch tests isEnableAutoLogin. When it is false, an error message is shown,
            // with the index controller as the next step.
            if (authenticationOptions.isEnableAutoLogin()) {
                UserPasswordAuthResponse uar =
                        api.authenticateAsAutoLogin(deviceSession
                                .getSystemDeviceId());
                getSharpManager().createLoginSession(deviceSession,
                        authenticationOptions.getAutoLoginUserName());
                // Stores the number of jobs released automatically at login on the session for
                // later screens.
                deviceSession.setNumberHeldJobsAtLogin(uar.getAutoReleasedJobs());
                target = ControllerUtils.getControllerStore().getLoginMessageController();
            } else {
                MessageController mc =
                        getControllerStore().getMessageController();
                mc.setupMessage(request, Messages.getString(request,
                        "StartController.anonymous-login-disabled"),
                        getControllerStore()
                        .getIndexController());
                target = mc;
            }

        } else if (request.getParameter("idpin") != null) {
            logger.debug("authentication method: id/pin");
            request.setAttribute("fromSelection", "");
            target = getControllerStore().getLoginIdPinController();

        } else if (request.getParameter("userpass") != null) {
            logger.debug("authentication method: username/password");
            request.setAttribute("fromSelection", "");
            target = getControllerStore().getLoginUserPassController();

        } else if (request.getParameter("cardNo") != null) {
            logger.debug("authentication method: swipe card");
            // Card login is handed straight to the swipe card controller's processRequest, and its
            // result becomes the target.
            target = getControllerStore().getLoginSwipeCardController()
                    .processRequest(request, response);
            
        } else if (request.getParameter("guestAccess") != null) {
            
            ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();                 
            AuthenticationOptions authenticationOptions = api.getAuthenticationOptions(deviceSession.getSystemDeviceId());
            
            if (authenticationOptions.isAllowAutoLogin()) {
                logger.debug("authentication method: guest access");
                UserPasswordAuthResponse uar = api.authenticateAsAutoLogin(deviceSession.getSystemDeviceId());
                getSharpManager().createLoginSession(deviceSession, authenticationOptions.getAutoLoginUserName());
                deviceSession.setNumberHeldJobsAtLogin(uar.getAutoReleasedJobs());
                target = ControllerUtils.getControllerStore().getLoginMessageController();
                // Marks the session as a guest login, which setup resets to false on the next
                // start screen.
                deviceSession.setGuestAccessLogin(true);
            } else {
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, Messages.getString(request,"StartController.guestAccessDisabled"), getControllerStore().getIndexController());
                target = mc;
            }
            
        }

        return target;
    }

    @Override
    public BaseController setup(HttpServletRequest request,
                                HttpServletResponse response) {

        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        // Cleared each time the start screen is set up, so a guest flag never carries over to the
        // next login.
        deviceSession.setGuestAccessLogin(false);

        // A disabled device, and then an invalid license, each end setup with a message that has
        // no next controller, before any options are read.
        if (!api.isDeviceEnabled(deviceSession.getSystemDeviceId())) {
            MessageController mc = getControllerStore()
                    .getMessageController();
            mc.setupMessage(request, Messages.getString(request,
                    "StartController.device-disabled"), null);
            return mc;
        }
        
        if (deviceSession.isInvalidLicense()) {
            MessageController mc = getControllerStore()
                    .getMessageController();
            mc.setupMessage(request, Messages.getString(request,
                    "StartController.invalid-license"), null);
            return mc;
        }

        final AuthenticationOptions authenticationOptions =
                api.getAuthenticationOptions(deviceSession.getSystemDeviceId());

        BaseController target = null;
        // Counts username/password, ID and the auto login button. Card login never adds to the
        // count, though it still affects which prompt is chosen.
        int optionCount = 0;

        if (authenticationOptions.isAllowLoginByUsernamePassword()) {
            request.setAttribute("username", "");
            optionCount++;
        }
        if (authenticationOptions.isAllowLoginById()) {
            request.setAttribute("idNumber", "");
            optionCount++;
        }

        if (authenticationOptions.isAllowLoginByCard()) {
            request.setAttribute("swipeCard", "");
        }
        
        if (authenticationOptions.isAllowAutoLogin()) {
            // The auto login button appears only when it is the sole method. Example: with card
            // and auto login both allowed, optionCount is 0 but card is allowed, so a guest access
            // button is offered instead.
            if (optionCount == 0 && !authenticationOptions.isAllowLoginByCard()) {
                request.setAttribute("autoLogin", "");
                optionCount++;
            } else {
                String label = getSharpManager().getDeviceConfig(deviceSession, SharpManager.CONFIG_GUEST_ACCESS_LABEL);
                // An empty label or the DEFAULT marker falls back to the localized Footer.guest
                // text.
                request.setAttribute("guestAccess", StringUtils.isEmpty(label) || DEFAULT_VALUE_MARKER.equals(label) ?
                        Messages.getString(request, "Footer.guest") : label);
            }
        }

        // With exactly one typed method, the start screen is skipped. Example: only ID login
        // allowed gives optionCount 1 and leads to the ID/PIN controller. Auto login alone also
        // gives 1, but it falls through to the prompt below.
        if (optionCount == 1 && authenticationOptions.isAllowLoginByUsernamePassword()){
            target = getControllerStore().getLoginUserPassController();
            
        } else if (optionCount == 1 && authenticationOptions.isAllowLoginById()) {
            target = getControllerStore().getLoginIdPinController();
            
        } else {
            
            String custom = api.getDeviceMessage(deviceSession.getSystemDeviceId(), START_SCREEN_TEXT_KEY, DEFAULT_VALUE_MARKER);
            // Example of the built-in prompt: card allowed with optionCount 0 gives swipeOnly.
            // Card allowed with any typed method gives swipeOrSelect. Without card, a count of 1
            // gives pressButton and any other count gives selectMethod.
            if (StringUtils.isBlank(custom) || custom.equalsIgnoreCase(DEFAULT_VALUE_MARKER)) {
                request.setAttribute("message", authenticationOptions
                    .isAllowLoginByCard() ?
                    (optionCount == 0 ? Messages.getString(request,
                            "StartPrompt.swipeOnly") : Messages.getString(
                            request, "StartPrompt.swipeOrSelect"))
                    : (optionCount == 1 ? Messages.getString(request,
                            "StartPrompt.pressButton") : Messages.getString(
                            request, "StartPrompt.selectMethod")));
            } else {
                request.setAttribute("message", custom);
            }
        }

        // Returns null unless a single typed method was chosen above.
        return target;
    }

}

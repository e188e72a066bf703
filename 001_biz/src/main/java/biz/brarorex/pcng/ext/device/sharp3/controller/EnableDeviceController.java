/*
 * Confirms the account before the copier is unlocked, then unlocks it. setup enables the user
 * session and puts the username, account label and balance into request attributes for the
 * confirmation page. For guest logins, or when confirmation is disabled, setup calls
 * processRequest directly and marks that call with a request attribute. processRequest enables the
 * device, flags the login's top screen as activated, shows the device's top-level screen and hands
 * off to the message controller with a "press logout" prompt.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnableDeviceController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(EnableDeviceController.class);
    
    /**
     * Keys into the localized message bundle, read through Messages.getString.
     */
    private static final String MSG_PRESS_LOGOUT = "EnableDeviceController.press-logout";
    private static final String MSG_PERSONAL_ACCOUNT = "EnableDeviceController.personal-account";
    private static final String MSG_UNRESTRICTED = "EnableDeviceController.unrestricted";

    @Override
    public String getPageName() {
        return "accountConfirmation.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response) {
        SharpDeviceSession session = getDeviceSession(request);
        SharpLoginSession loginSession = session.getCurrentLogin();
        SharpManager sharpManager = getSharpManager();
        
        String uiSessionId = request.getParameter("UISessionId");
        
        // Set only by setup on its skip path. Here it is used only to make the failure log show
        // which path was taken.
        Boolean b = (Boolean) request.getAttribute("pc.skipped-account-confirmation");
        boolean skippedConf = (b != null && b);
        
        // A failure here is logged only. The code still shows the top-level screen and the logout
        // message.
        SharpManager.ActionResponse actionResponse = sharpManager.enableDevice(session);
        if (!actionResponse.isSuccess()) {
            logger.error("Error occurred enabling device. Skipped confirmation: {}", skippedConf);
        }
        if (loginSession == null) {
            logger.error("There is no login session");
        } else {
            loginSession.setTopScreenActivated(true);
        }
        
        // Runs after the top-screen flag is set on the login, so that state is already recorded
        // when the screen is shown.
        showTopLevelScreen(session, uiSessionId, logger);
        
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, Messages.getString(request, MSG_PRESS_LOGOUT), null);
        return mc;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        SharpDeviceSession deviceSession = getDeviceSession(request);
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpManager sharpManager = getSharpManager();
        
        // This runs before the skip decision, so a failure shows the error message whether or not
        // confirmation would have been skipped.
        SharpManager.ActionResponse actionResponse = sharpManager.enableUserSession(deviceSession);
        
        // Confirmation is skipped for guest access, or when the device has account confirmation
        // turned off.
        boolean skip = (deviceSession.isGuestAccessLogin() || !api.isAccountConfirmationEnabled(deviceSession.getSystemDeviceId()));
        logger.debug("account confirmation: {}", !skip);
        
        if (!actionResponse.isSuccess()) {
            MessageController mc = getControllerStore().getMessageController();
            mc.setupMessage(request, 
                    Messages.getString(request, actionResponse.getErrorMsgKey(), actionResponse.getErrorMsgArgs()), null);
            
            return mc;
        } 
        
        // Happy path from here on.
        
        request.setAttribute("username", deviceSession.getCurrentLogin().getAuthenticatedUser());
        
        Long selectedSharedAccountId = deviceSession.getCurrentLogin().getSelectedSharedAccountId();
        // No shared account is selected, so the localized personal-account label is shown instead
        // of an account name.
        if (selectedSharedAccountId == null) {
            request.setAttribute("account", Messages.getString(request, MSG_PERSONAL_ACCOUNT));
        } else {
            request.setAttribute("account", deviceSession.getCurrentLogin().getSelectedSharedAccountName());
        }
        
        double balance = deviceSession.getCurrentLogin().getEscrowTransactionDetails().getEscrowAmount();
        // A negative escrow amount shows the "unrestricted" label. Otherwise the displayed figure
        // is the balance, not the escrow amount. For example, escrow -1 shows "unrestricted",
        // while escrow 5.0 shows the formatted balance.
        if (balance < 0) {
            request.setAttribute("balance", Messages.getString(request, MSG_UNRESTRICTED));
        } else {
            balance = deviceSession.getCurrentLogin().getEscrowTransactionDetails().getBalance();
            request.setAttribute("balance", getExtDevicesIntegrationAPI().formatBalance(balance));
        }
        
        if (skip) {
            logger.debug("Skipping account confirmation screen.");
            request.setAttribute("pc.skipped-account-confirmation", true);
            // Returns the MessageController that processRequest gives back, so the servlet's setup
            // loop continues with that controller instead of rendering the confirmation page.
            return processRequest(request, response);
        }

        String title = deviceSession.is10inch() ? "AccountConfirmationPrompt.header" : "AccountConfirmationPrompt.smallHeader";
        request.setAttribute("page_title", title);
        
        // Returning null ends the servlet's setup chain, so accountConfirmation.jsp is rendered.
        return null;
    }
}

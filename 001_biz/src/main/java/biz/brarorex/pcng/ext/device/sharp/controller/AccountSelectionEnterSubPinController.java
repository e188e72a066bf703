/*
 * Second step of code entry for a parent account that has sub-accounts. The parent code saved by
 * the PIN entry controller is combined with the sub-account code submitted here. The pair is
 * resolved to one shared account, which is stored in the login session if it is enabled before
 * moving to the enable-device controller. A disabled account shows a message that returns to the
 * parent code entry page, and an unknown pair shows one that returns to this page.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AccountSelectionEnterSubPinController extends BaseController {

    /**
     * These keys belong to the PIN entry controller, so both code screens show the same message
     * texts.
     */
    private static final String MSG_INVALID_PIN = "AccountSelectionEnterPinController.invalid-pin";
    private static final String MSG_DISABLED_BY_ADMIN = "AccountSelectionEnterPinController.disabled-admin";

    @Override
    public String getPageName() {
        return "accountselectionentersubpin.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

        if ((request.getParameter("id_ok")) == null) {
            return getControllerStore().getAccountSelectionController();
        }

        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        String subPin = request.getParameter("pin");
        // A blank sub-code is passed on as null rather than being rejected, so the lookup then
        // runs with the parent code and no sub-code.
        if (StringUtils.isBlank(subPin)) {
            subPin = null;
        }

        // The parent code was stored in the session by the previous step.
        String parentPin = deviceSession.getTentativeParentPin();

        SharedAccount account = api.getSharedAccountByCode(deviceSession.getSystemDeviceId(),
                loginSession.getAuthenticatedUser(), parentPin, subPin);
        if (account != null) {

            if (account.isEnabled()) {
                loginSession.setSelectedSharedAccountId(account.getAccountId());
                loginSession.setSelectedSharedAccountName(account.getAccountFullName());
                return getControllerStore().getEnableDeviceController();
            }
            String msg = SharpMessageTranslator.xlateStringUsingRequest(request, MSG_DISABLED_BY_ADMIN);
            MessageController mc = getControllerStore().getMessageController();
            // A disabled account returns to the parent code page rather than this one, so the user
            // starts the code entry again.
            mc.setupMessage(request, msg, getControllerStore().getAccountSelectionEnterPinController());
            return mc;
        }

        // Incorrect PIN
        return showError(request, MSG_INVALID_PIN);
    }

    /**
     * Unlike the disabled case above, an unknown code returns to this sub-code page, so only the
     * sub-account code is entered again.
     */
    private BaseController showError(HttpServletRequest request, String key) {
        String msg = SharpMessageTranslator.xlateStringUsingRequest(request, key);
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, msg, getControllerStore().getAccountSelectionEnterSubPinController());
        return mc;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        // Nothing is prepared before the page is shown; returning null stays on this page.
        return null;
    }
}

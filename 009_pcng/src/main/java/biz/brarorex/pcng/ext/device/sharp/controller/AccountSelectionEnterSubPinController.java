/*
 * Second step of PIN entry, reached when the enter-PIN page found a parent account with
 * sub-accounts and stored its code as the device session's tentative parent PIN. The optional
 * sub-PIN and that stored parent PIN go into one code lookup. An enabled match becomes the login's
 * selected shared account and leads to device enabling. A disabled match shows a message that
 * returns to the first PIN page, and no match shows an invalid-PIN message that returns to this
 * sub-PIN page.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AccountSelectionEnterSubPinController extends BaseController {
    private static final String MSG_INVALID_PIN = "AccountSelectionEnterPinController.invalid-pin";
    private static final String MSG_DISABLED_BY_ADMIN = "AccountSelectionEnterPinController.disabled-admin";

    @Override
    public String getPageName() {
        return "accountselectionentersubpin.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response) {
        if (request.getParameter("id_ok") == null) {
            // OK not pressed (maybe user pressed cancel($x$)) - go back to
            // account selection controller
            return getControllerStore().getAccountSelectionController();
        }

        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        // Sub -pin is optional
        String subPin = request.getParameter("pin");
        // A blank or whitespace-only sub-PIN is sent as null, so the lookup is made on the parent
        // code alone.
        if (StringUtils.isBlank(subPin)) {
            subPin = null;
        }

        // AccountSelectionEnterPinController sets this value just before routing here, so that
        // step must come first for the lookup to use the parent code the user typed.
        String parentPin = deviceSession.getTentativeParentPin();

        ExtDeviceIntegrationAPI.SharedAccount account = api
                .getSharedAccountByCode(loginSession.getAuthenticatedUser(),
                        parentPin, subPin);

        if (account != null) {
            if (account.isEnabled()) {
                loginSession.setSelectedSharedAccountId(account.getAccountId());
                loginSession.setSelectedSharedAccountName(account
                        .getAccountFullName());

                return getControllerStore().getEnableDeviceController();
            } else {
                // Account is disabled, so can't select it.
                MessageController mc = getControllerStore().getMessageController();
                // The message keys are shared with AccountSelectionEnterPinController. This branch
                // sends the user back to that first PIN page rather than retrying the sub-PIN,
                // unlike the invalid-PIN case below.
                mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(
                        request, MSG_DISABLED_BY_ADMIN),
                        getControllerStore().getAccountSelectionEnterPinController());
                return mc;
            }
        } else {
            // PIN didn't validate, invalid pin
            return showError(request, MSG_INVALID_PIN);
        }

    }

    private BaseController showError(HttpServletRequest request, String key) {
        String msg = SharpMessageTranslator.xlateStringUsingRequest(request,
                key);

        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, msg,
                getControllerStore().getAccountSelectionEnterSubPinController());

        return mc;
    }

    @Override
    public BaseController setup(HttpServletRequest request,
            HttpServletResponse response) {
        return null;
    }

}

/*
 * Shows the device's login text after a successful login, then moves on to automatic release.
 * setup goes to the index controller when the device is disabled, and straight to the auto-release
 * controller when the text is blank or NONE. Otherwise the page is shown, and processRequest goes
 * to auto-release on any submission.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginMessageController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(LoginMessageController.class);

    @Override
    public BaseController processRequest(final HttpServletRequest request, final HttpServletResponse aResponse) {
        return getControllerStore().getAutoReleaseController();
    }

    @Override
    public String getPageName() {
        return "loginMessage.jsp";
    }

    @Override
    public BaseController setup(final HttpServletRequest aRequest, final HttpServletResponse aResponse) {
        final ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        final SharpDeviceSession session = getDeviceSession(aRequest);
        // Checked before the message lookup, so a disabled device returns to the index even when
        // login text exists.
        if (!api.isDeviceEnabled(session.getSystemDeviceId())) {
            return getControllerStore().getIndexController();
        } else {
            final String msg = getExtDevicesIntegrationAPI().getDeviceMessage(session.getSystemDeviceId(),
                    "login-text", "");

            // The match on NONE is case-sensitive, unlike the DEFAULT check on the login screens.
            if (StringUtils.isNotBlank(msg) && !"NONE".equals(msg)) {
                logger.debug("login message:{}", msg);
                aRequest.setAttribute("message", msg);
            } else {
                return getControllerStore().getAutoReleaseController();
            }

        }

        return null;
    }
}

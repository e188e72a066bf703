/*
 * Xerox logout handling built on the shared LogoutController. The deviceLogout override looks up
 * the device's convenience-auth session in XeroxConvAuthManager. Only a session in the Verified
 * state is ended, through the manager's force logout. The controller also serves a "connection
 * lost, please log in again" message page that hides the logout button, and its logout response is
 * an empty 200 reply.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.LogoutController;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

@XeroxController
public class XeroxLogoutController extends LogoutController
{
	private static final Logger logger = LoggerFactory.getLogger(XeroxLogoutController.class);
	private final XeroxConvAuthManager manager;

	@Autowired
	protected XeroxLogoutController(
			ExtDeviceAPI extDeviceAPI,
			@Xerox DeviceResources resources,
			@Xerox DeviceStyle style,
			MessageSource messageSource,
			UserSession userSession,
			EventBus eventBus,
			ResourceConfig resourceConfig,
		    XeroxConvAuthManager manager)
	{
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
		this.manager = manager;
	}

    /**
     * Shows the relogin message on the standard message page. Hiding the logout button leaves the
     * user no logout action on this page.
     */
    @GetMapping(path = "/{deviceId}/logout-message")
    public String logoutMessage(@PathVariable("deviceId") @DeviceId long deviceId, Locale locale, Model model, HttpServletRequest request)
    {
        prepareModelForMessagePage(model, request, getMessage("device.web.connection.lost.relogin", locale));
        model.addAttribute("hideLogoutButton", true);
        return DeviceTemplatePage.SHOW_MESSAGE.page;
    }

    @Override
    protected void deviceLogout(long deviceId)
    {
        final ConvAuthSession session = manager.getSession(deviceId);
        // A missing session, or one in any state other than Verified, is not logged out. It only
        // produces a debug log line.
        if(session != null && session.getLoginState().equals(ConvAuthSession.LoginState.Verified)) {
            final String sessionId = session.getSessionId();
            forceLogout(deviceId, sessionId);
        }
        else {
            logger.debug("Xerox session wasn't found during logout on device {}", deviceId);
        }
    }

    /**
     * Any exception from the manager is caught and logged here, so a failed logout never
     * propagates to the caller. The three trailing arguments are passed as empty strings.
     */
    protected void forceLogout(long deviceId, final String sessionId) {
        logger.debug("Logging out session {} on device {}", sessionId, deviceId);
        try {
            manager.forceLogout(sessionId,  "",  "",  "");
        } catch (final Exception e) {
            logger.error("Failed to logout session {} on device {}", sessionId, deviceId, e);
        }
    }

    /**
     * Answers with a bodiless 200 OK.
     */
    @Override
    protected ResponseEntity<Void> response() {
        return ResponseEntity.ok().build();
    }
}

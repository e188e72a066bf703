/*
 * Xerox unlock controller that works with the conversational auth manager's per-device session
 * state. Three model attributes give the unlock page what it needs: the session's JBA account id,
 * the switch-mode flag and the session-API flag. Each reads the device id from the user session.
 * Account selection is skipped unless two device settings are both on. The unlock step does not
 * unlock the device on the server. It only flags the device as unlocked in the manager and renders
 * a fixed Xerox template, and the unlock itself is left to a request from the client side.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.UnlockDeviceController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Replaces the controller responsible for unlocking the device UI after
 * authentication with the Xerox specific one.
 */
@XeroxController
public class XeroxUnlockDeviceController extends UnlockDeviceController {
	private static final Logger logger = LoggerFactory.getLogger(XeroxUnlockDeviceController.class);

	// Template and model attribute names used by the Xerox unlock page
	private static final String UNLOCK_PAGE_TEMPLATE = "xerox/unlock";
	/**
	 * These names are the keys that the unlock template reads from the model.
	 */
	private static final String SESSION_JBA_ACCOUNT_ID = "sessionJBAAccountId";
	private static final String SWITCH_MODE = "switchMode";
	private static final String USE_SESSION_API = "useSessionAPI";

	/**
	 * Supplies the session lookup, the unlocked flag and a boolean config read that takes a
	 * default.
	 */
	private final XeroxConvAuthManager manager;

	@Autowired
	public XeroxUnlockDeviceController(final ExtDeviceAPI extDeviceAPI, @Xerox final DeviceResources resources,
			@Xerox final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
			final EventBus eventBus, final ResourceConfig resourceConfig, final XeroxConvAuthManager manager) {
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
		this.manager = manager;
	}

	/**
	 * Spring calls this before each handler method in the controller. With no session for the
	 * device, it returns "-1", which the debug message treats as the personal account.
	 */
	@ModelAttribute(SESSION_JBA_ACCOUNT_ID)
	public String getSessionJBAAccountId() {
		final ConvAuthSession session = manager.getSession(userSession.getDeviceId());
		if (session != null) {
			logger.debug("Getting JBA account id: {}", session.getJBAAccountId());
			return session.getJBAAccountId();
		}
		logger.debug("Unable to find the session to get the JBA account id so use personal account");
		return Long.toString(-1L);
	}

	@ModelAttribute(SWITCH_MODE)
	public boolean isSupportSwitchMode() {
		// Uses the inherited boolean config read, unlike useSessionApi, which goes through the
		// manager with an explicit default.
		return getDeviceConfigBoolean(userSession.getDeviceId(), "ext-device.xerox.support-switch-mode");
	}

	@ModelAttribute(USE_SESSION_API)
	public boolean useSessionApi() {
		// An unset value gives false.
		return manager.getDeviceConfigBooleanDefault(userSession.getDeviceId(), "ext-device.xerox.use-session-api",
				false);
	}

	/**
	 * Returns true unless both settings are true. For example, select-account on with
	 * select-account-on-login off gives !true || !false, which is true, so selection is bypassed.
	 */
	@Override
	protected boolean isBypassAccountSelection(final long deviceId) {
		final boolean selectAccountOnLogin = getDeviceConfigBoolean(deviceId,
				"ext-device.xerox.select-account-on-login");
		final boolean accountSelectionAppEnabled = getDeviceConfigBoolean(deviceId, "ext-device.xerox.select-account");

		return !accountSelectionAppEnabled || !selectAccountOnLogin;
	}

	/**
	 * Every device gets the same template; deviceId is not used.
	 */
	@Override
	protected String getUnlockDeviceScreenTemplate(final long deviceId) {
		return UNLOCK_PAGE_TEMPLATE;
	}

	/**
	 * Does not call the base unlockDevice, so none of its unlock logic runs for Xerox devices.
	 */
	@Override
	protected void unlockDevice(final long deviceId, final Model model) {
		// The actual unlock needs a client-side request, so only mark the device
		// as unlocked here
		manager.setDeviceUnlocked(deviceId, true);
		logger.debug("Unlocking Xerox devices requires a client-side request");

	}

}

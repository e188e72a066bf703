/*
 * Drives the Xerox unlock page by extending the shared UnlockDeviceController. It selects the
 * xerox/unlock template and fills the model with three values that it looks up per request through
 * the user session's device id: the JBA account id from the conversational-auth session, a
 * switch-mode flag and a session-API flag. Device configuration decides whether account selection
 * is skipped. Unlocking only marks the device as unlocked in XeroxConvAuthManager, and the log
 * message states that the real unlock needs a client-side request. The manager is therefore shared
 * state between this controller and the rest of the Xerox conversational-auth code.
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

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;

@XeroxController
public class XeroxUnlockDeviceController extends UnlockDeviceController {

        private static final Logger logger =
                LoggerFactory.getLogger(XeroxUnlockDeviceController.class);

        private static final String UNLOCK_PAGE_TEMPLATE = "xerox/unlock";

        /**
         * These three constants are the model attribute names that the unlock template reads.
         * Renaming one breaks the page binding.
         */
        private static final String SESSION_JBA_ACCOUNT_ID = "sessionJBAAccountId";

        private static final String SWITCH_MODE = "switchMode";

        private static final String USE_SESSION_API = "useSessionAPI";

        /**
         * The same manager serves session lookups, configuration reads and the unlocked flag.
         */
        private final XeroxConvAuthManager manager;

        @Autowired
        public XeroxUnlockDeviceController(ExtDeviceAPI extDeviceAPI, @Xerox DeviceResources resources,
                        @Xerox DeviceStyle style, MessageSource messageSource, UserSession userSession,
                        EventBus eventBus, ResourceConfig resourceConfig, XeroxConvAuthManager manager) {

                super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
                this.manager = manager;
        }

        /**
         * Spring runs this before each handler in the controller and stores the result under
         * sessionJBAAccountId.
         */
        @ModelAttribute(SESSION_JBA_ACCOUNT_ID)
        public String getSessionJBAAccountId() {
                ConvAuthSession session = manager.getSession(userSession.getDeviceId());
                if (session != null) {
                        logger.debug("Getting JBA account id: {}", session.getJBAAccountId());
                        return session.getJBAAccountId();
                }

                // Without a session the string "-1" is returned, which the log message ties to the
                // personal account.
                logger.debug("Unable to find the session to get the JBA account id so use personal account");
                return Long.toString(-1L);
        }

        /**
         * Reads ext-device.xerox.support-switch-mode through the inherited configuration helper
         * for the current session's device.
         */
        @ModelAttribute(SWITCH_MODE)
        public boolean isSupportSwitchMode() {
                return getDeviceConfigBoolean(userSession.getDeviceId(), "ext-device.xerox.support-switch-mode");
        }

        /**
         * Unlike the switch-mode lookup, this one goes through the manager with an explicit
         * default of false when the key is unset.
         */
        @ModelAttribute(USE_SESSION_API)
        public boolean useSessionApi() {
                return manager.getDeviceConfigBooleanDefault(userSession.getDeviceId(),
                                "ext-device.xerox.use-session-api", false);
        }

        /**
         * Account selection is shown only when both settings are on. For example, select-account
         * on with select-account-on-login off gives true (bypass), both on gives false, and
         * select-account off gives true whatever the login setting is.
         */
        @Override
        protected boolean isBypassAccountSelection(long deviceId) {
                boolean selectAccountOnLogin =
                        getDeviceConfigBoolean(deviceId, "ext-device.xerox.select-account-on-login");
                boolean accountSelectionAppEnabled =
                        getDeviceConfigBoolean(deviceId, "ext-device.xerox.select-account");
                return !accountSelectionAppEnabled || !selectAccountOnLogin;
        }

        @Override
        protected String getUnlockDeviceScreenTemplate(long deviceId) {
                return UNLOCK_PAGE_TEMPLATE;
        }

        /**
         * Only the manager's unlocked flag is set here. The model is left untouched, and a
         * LoginException can only come from the manager call.
         */
        @Override
        protected void unlockDevice(long deviceId, Model model) throws LoginException {
                manager.setDeviceUnlocked(deviceId, true);
                logger.debug("Unlocking Xerox devices requires a client-side request");
        }
}

/*
 * Supplies the title, login and cancel behaviour for a username and password login panel whose
 * layout and input come from AbstractUsernamePasswordDialog. Login delegates to the static
 * authenticateWithUsernameAndPassword, which asks the controller to authenticate and turns the
 * status into either a success notification or an error message string. Cancel asks the controller
 * to exit.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import java.util.Hashtable;

import jp.co.velralio.dsdk.panel.Window;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Dialog for authenticating the user from their
 * Username and Password
 * 
 */
public class AuthUsernamePasswordDialog extends AbstractUsernamePasswordDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(AuthUsernamePasswordDialog.class);

    public AuthUsernamePasswordDialog(Window parentWindow) {
        super(parentWindow);
    }

    @Override
    String getTitleText() {
        return ClientConfig.getString("AuthUsernamePasswordDialog.enter-user-pwd");
    }

    @Override
    String logon(String username, String password) {
        return authenticateWithUsernameAndPassword(this, username, password);
    }

    @Override
    void cancel() {
    	getController().userRequestedExit();
    }

    /**
     * Authenticates the user with the given username and password. On success
     * the controller is notified.
     * 
     * @return if authenticated successfully, then null. Otherwise an error message.
     */
    public static String authenticateWithUsernameAndPassword(
                BaseDialog baseDialog,
                String userName,
                String password) {

        // Only the user name is logged; the password is written as a fixed placeholder.
        if (logger.isDebugEnabled()) {
            logger.debug("Attempting login as user: " + userName
                    + " Password: (masked)");
        }

        Controller controller = baseDialog.getController();
        Hashtable<String, String> h = controller.authenticateUserWithPassword(userName, password);
        String loginStatus = h.get("status");
        String msg = null;

        if ("SUCCESS".equals(loginStatus)) {
            String authenticatedUserName = h.get("userName");

            int autoReleaseDeviceJobCount = Controller.getAutoReleasedJobCount(h);
            // Unlike the ID and PIN path, the typed password is passed to the controller along
            // with the user name the server returned.
            controller.userAuthenticated(
                    authenticatedUserName,
                    password,
                    "",
                    autoReleaseDeviceJobCount);
            return null;

        } else if ("ACCESS_DENIED".equals(loginStatus)) {
            msg = ClientConfig.getString("CardReaderController.access-denied");
        } else if ("FAILED".equals(loginStatus)) {
            msg = ClientConfig.getString("CardReaderController.bad-authentication");
        } else {
            msg = h.get("statusMessage");

            if (StringUtils.isBlank(msg)) {
                msg = ClientConfig.getString("CardReaderController.unknown-login-error");
            }
        }

        return msg;
    }
}

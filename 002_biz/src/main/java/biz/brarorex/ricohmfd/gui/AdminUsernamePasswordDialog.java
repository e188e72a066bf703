package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.utils.DeviceManagementUtils;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Display a dialog to the user where they can enter the admin username and password.
 * 
 * <p>
 * Once logged in these credentials will be stored in the runtime configuration.
 * </p>
 */
public class AdminUsernamePasswordDialog extends AbstractUsernamePasswordDialog {
    private static final Logger logger = Logger.getLogger(AdminUsernamePasswordDialog.class);

    /**
     * Listeners for the login and cancel actions.
     */
    private final ActionListener _loginListener;
    private final ActionListener _cancelListener;

    public AdminUsernamePasswordDialog(Window parent, ActionListener loginListener, ActionListener cancelListener) {
        super(parent);
        this._loginListener = loginListener;
        this._cancelListener = cancelListener;
    }

    String getTitleText() {
        return ClientConfig.getString("AdminUsernamePasswordDialog.enter-user-pwd");
    }

    /**
     * Login using the specified credentials. Returns an error message on failure, or null on success.
     */
    String logon(final String username, final String password) {
        if (logger.isDebugEnabled()) {
            // Only the username is logged. The password is never written out.
            logger.debug("Attempting login as admin: " + username + " Password: (masked)");
        }

        logonInProgress();
        try {
            String error = DeviceManagementUtils.adminLogin(username, password);
            if (StringUtils.isNotBlank(error)) {
                // Failed login.
                return error;
            }

            // Successful login update the client config
            ClientConfig config = ClientConfig.getInstance();
            config.setAdminUsername(username);
            config.setAdminPassword(password);

            error = Controller.saveRuntimeConfig(config, null);
            if (StringUtils.isNotBlank(error)) {
                logger.error(error);
                // Saving the configuration failed, don't proceed.
                return error;
            }

            // Successful logon and configuration save.
            // Notify the listener.
            this._loginListener.actionPerformed(new ActionEvent(this));
        }
        finally {
            // The in-progress state is cleared on every path, including failed login, failed save
            // and exceptions.
            cancelLogonInProgress();
        }

        // Null is the success signal to the caller.
        return null;
    }

    void cancel() {
        // Cancel and notify listeners.
        logger.debug("admin login cancelled");
        // Cancelling only notifies the cancel listener and leaves the stored credentials
        // unchanged.
        this._cancelListener.actionPerformed(new ActionEvent(this));
    }

}

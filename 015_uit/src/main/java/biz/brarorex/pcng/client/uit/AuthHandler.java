/*
 * Reacts to authentication events from the client controller. A new request first tries a saved
 * auth cookie; if that fails, it deletes the cookie and shows the modal AuthDialog on the Swing
 * event thread. An expiry logs the user out and refreshes the frame.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAuthResponse;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles authentication requests and authentication expiry events.
 */
public class AuthHandler implements ClientController.AuthenticationEventListener {
    private static final Logger logger = LoggerFactory.getLogger(AuthHandler.class);

    private final ServerConnection _serverConnection;
    private final UserClientConfig _config;
    private final UserClientFrame _userClientFrame;

    public AuthHandler(
            UserClientFrame userClientFrame, 
            ServerConnection serverConnection,
            UserClientConfig clientConfig) {
        _serverConnection = serverConnection;
        _config = clientConfig;
        _userClientFrame = userClientFrame;
    }

    /**
     * invokeAndWait blocks the calling thread until the whole request, including the modal dialog,
     * has finished. Calling it from the event thread itself throws an Error, which the Throwable
     * catch logs.
     */
    public void newAuthenticationRequest() {
        try {
            // Swing requires all activities be invoked on the
            // event dispatch thread
            SwingUtilities.invokeAndWait(this::doAuthRequest);
        } catch (Throwable t) {
            logger.error("Error displaying auth dialog. {}", t.getMessage(), t);
        }
    }

    public void doAuthRequest() {
        try {
            logger.debug("Processing an authentication request");
            String savedAuthCookie = ClientConfigFile.loadUserAuthCookie();
            if (StringUtils.isNotBlank(savedAuthCookie)) {
                ClientAuthResponse r;
                // A connection failure is turned into a failed response, so it takes the same path
                // as a rejected cookie: the cookie is deleted and the dialog is shown.
                try {
                    r = _serverConnection.authenticateUserWithCookie(savedAuthCookie);
                } catch (Exception e) {
                    logger.error("Unable to authenticate with user cookie. Fall back to normal auth.{}", e.getMessage(), e);
                    r = ClientAuthResponse.newFail(e.getMessage());
                }
                if (r.isSuccess()) {
                    logger.debug("Successfully authenticated with cookie.");
                    _config.loginUser(r.getRealName());
                    _userClientFrame.updateDisplay();
                    return;
                } else {
                    logger.debug("Failed to authenticate with cookie. Clear cookie and display auth dialog. Error: {}", r.getErrorMessage());
                    ClientConfigFile.deleteUserAuthCookie();
                }
            }

            // The popup flag is cleared in finally on every exit, including the cookie-success
            // return that never set it.
            _userClientFrame.setPopupDialogIsDisplayed(true);
            AuthDialog d = new AuthDialog(_userClientFrame, _config, _serverConnection);
            // The dialog is kept on top only while it is showing. setVisible blocks here because
            // the dialog is modal, so the next lines run only after it is hidden.
            d.setAlwaysOnTop(true);
            d.setVisible(true);
            d.setAlwaysOnTop(false);
            d.dispose();
        } catch (Throwable t) {
            logger.error("Error displaying auth dialog. {}", t.getMessage(), t);
        } finally {
            _userClientFrame.setPopupDialogIsDisplayed(false);
        }
    }
    
    public void authenticationExpired() {
        try {
            _config.logoutUser();
            _userClientFrame.updateDisplay();
        } catch (Exception e) {
            logger.error("Error processing expire auth request", e);
        }
    }
}

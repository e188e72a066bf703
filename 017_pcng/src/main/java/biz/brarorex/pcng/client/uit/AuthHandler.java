/*
 * Reacts to authentication events from ClientController. A new request first tries a saved auth
 * cookie without showing anything. It opens AuthDialog only when there is no cookie or the server
 * rejects it. An expiry event logs the user out, and both kinds of event refresh UserClientFrame.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.util.swing.DialogUtils;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AuthHandler implements ClientController.AuthenticationEventListener {

    private static final Logger logger = Logger.getLogger(AuthHandler.class);

    private ServerConnection _serverConnection;
    private UserClientConfig _config;

    private UserClientFrame _userClientFrame;

    public AuthHandler(final UserClientFrame userClientFrame,
            final ServerConnection serverConnection, final UserClientConfig clientConfig) {
        _serverConnection = serverConnection;
        _config = clientConfig;
        _userClientFrame = userClientFrame;
    }

    @Override
    public void newAuthenticationRequest() {
        try {
            // invokeAndWait runs the request on the Swing event thread and blocks the calling
            // thread until the modal dialog closes; any error is only logged.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    doAuthRequest();
                }
            });
        }
        catch (Throwable t) {
            logger.error("Error displaying auth dialog. " + t.getMessage(), t);
        }
    }

    /**
     * Expected to run on the Swing event thread, as newAuthenticationRequest arranges.
     */
    public void doAuthRequest() {
        try {
            logger.debug("Processing an authentication request");
            String savedAuthCookie = ClientConfigFile.loadUserAuthCookie();
            if (StringUtils.isNotBlank(savedAuthCookie)) {
                ClientAuthResponse r;
                try {
                    r = _serverConnection.authenticateUserWithCookie(savedAuthCookie);
                }
                catch (Exception e) {
                    logger.error("Unable to authenticate with user cookie. Fall back to normal auth."
                            + e.getMessage(), e);
                    // A thrown exception becomes a failed response, so a broken cookie login falls
                    // through to the dialog instead of ending the request.
                    r = ClientAuthResponse.newFail(e.getMessage());
                }

                if (r.isSuccess()) {
                    logger.debug("Successfully authenticated with cookie.");
                    _config.loginUser(r.getRealName());
                    _userClientFrame.updateDisplay();
                    // Returning here still runs the finally block, which clears the popup flag
                    // even though this path never set it.
                    return;
                }

                logger.debug("Failed to authenticate with cookie. Clear cookie and display auth dialog. Error: "
                        + r.getErrorMessage());
                // A rejected cookie is deleted so it is not tried again on the next request.
                ClientConfigFile.deleteUserAuthCookie();
            }

            _userClientFrame.setPopupDialogIsDisplayed(true);

            AuthDialog d = new AuthDialog(_userClientFrame, _config, _serverConnection);
            DialogUtils.setAlwaysOnTop(d, true);
            // Blocks until the modal dialog hides itself after a successful login or a cancel.
            d.setVisible(true);
            DialogUtils.setAlwaysOnTop(d, false);

            // AuthDialog only hides itself, so it is disposed here to free its window resources.
            d.dispose();
            d = null;
        }
        catch (Throwable t) {
            logger.error("Error displaying auth dialog. " + t.getMessage(), t);
        }
        finally {
            // The flag is cleared on every exit, including errors.
            _userClientFrame.setPopupDialogIsDisplayed(false);
        }
    }

    @Override
    public void authenticationExpired() {
        try {
            _config.logoutUser();
            _userClientFrame.updateDisplay();
        }
        catch (Exception e) {
            logger.error("Error processing expire auth request", e);
        }
    }

}

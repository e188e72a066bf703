/*
 * Runs the standard login flow. The base class builds the dialog and asks this subclass for an
 * AuthPanel and an OK button. Pressing OK sends the panel's username, password and remember-for
 * time to the server connection, and the panel's mode picks either the ID-number call or the
 * username call. A successful response goes to the base class's logUserIn, whether it comes
 * directly or after a browser MFA step polled through UserClientUtils. A failure shows an error
 * dialog whose text depends on the panel's mode.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.util.swing.DialogUtils;

import java.awt.Cursor;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AuthDialog displays the main login view of the client, with a username (or
 * ID number) field and, where required, a password (or PIN) field.
 */
public class AuthDialog extends BaseAuthDialog {
    private static final Logger logger =
            LoggerFactory.getLogger(AuthDialog.class);

    /**
     * Set by initAndGetAuthPanel, which the base setup calls before any button or focus code runs,
     * so it is non-null once the constructor returns.
     */
    private AuthPanel authPanel;

    public AuthDialog(UserClientFrame userClientFrame,
                      UserClientConfig clientConfig,
                      ServerConnection connection) {
        super(userClientFrame, clientConfig, connection);
        // Must come after super so the inherited config and connection fields are set. It calls
        // initAndGetAuthPanel before getInitialFocusComponent, which is why authPanel exists when
        // the focus component is requested.
        setupCommonComponents();
    }

    @Override
    protected BaseAuthPanel initAndGetAuthPanel() {
        logger.debug("Displaying auth dialog");

        // The server's global config chooses ID-number or username mode and whether a PIN is
        // needed, unless the client config turns ID-number mode off.
        this.authPanel = new AuthPanel(clientConfig,
                serverConnection.getGlobalConfig());
        return this.authPanel;
    }

    @Override
    protected JButton createOkButton() {
        JButton okButton = new JButton(format("ok"));
        okButton.addActionListener(e -> okButtonPressed());
        return okButton;
    }

    protected void okButtonPressed() {
        logger.debug("OK pressed");
        try {
            // The finally block resets the cursor, including on the early returns below.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String username = this.authPanel.getUsername();
            String password = this.authPanel.getPassword();
            int ttl = authPanel.getTimeToLiveSeconds();

            ClientAuthResponse response = null;
            if (this.authPanel.isAuthByIdNumber()) {
                response = this.serverConnection.authenticateUserByIdNumber(
                        username, password, ttl);
            } else {
                response = this.serverConnection.authenticateUser(username,
                        password, ttl);
            }

            if (response.isSuccess()) {
                logger.debug("Pop up auth success");
                logUserIn(response, ttl);
            } else {
                if (response.isMfaRequired()) {
                    // The login dialog is hidden before the SSL check and the browser step. If
                    // enforceHigherSec returns false, the flow ends here with a message and no
                    // login.
                    closeDialog();
                    if (!UserClientUtils.enforceHigherSec(this.serverConnection,
                                                    this.clientConfig,
                                                    username, false)) {
                        DialogUtils.showInformationMessageDialog(this,
                                        format("error"),
                                        format("no-ssl-for-mfa"));
                        return;
                    }
                    String extAuthUrl = response.getExtAuthUrl();
                    boolean browseSuccess = UserClientUtils.browseUrlInOS(extAuthUrl);
                    // If the browser can't be opened, or polling returns null or a failed
                    // response, control falls through to the normal error message below.
                    if (browseSuccess) {
                        ClientAuthResponse mfaResponse = UserClientUtils.
                                        pollServerForMfaStatus(response,
                                                        this.serverConnection,
                                                        username, this, ttl);
                        if (mfaResponse != null && mfaResponse.isSuccess()) {
                            logger.debug("Pop up MFA success!");
                            logUserIn(mfaResponse, ttl);
                            return;
                        }
                    }
                }

                String error = response.getErrorMessage();
                // In ID-number mode a local message replaces the server's: PIN required with a
                // blank password gives pin-required, PIN required with a typed PIN gives
                // invalid-id-pin, and no PIN gives invalid-id. Username mode keeps the server
                // text.
                if (this.authPanel.isAuthByIdNumber()) {
                    if (this.authPanel.isRequirePin()) {
                        if (StringUtils.isBlank(password)) {
                            error = format("pin-required");
                        } else {
                            error = format("invalid-id-pin");
                        }
                    } else {
                        error = format("invalid-id");
                    }
                }
                DialogUtils.showInformationMessageDialog(this,
                        format("error"), error);
            }
        } catch (Exception e) {
            // Any exception from the calls above, including those from the server connection, is
            // logged and its message shown as the error text.
            logger.error("Unable to call authentication method: {}",
                    e.getMessage(), e);
            DialogUtils.showInformationMessageDialog(this,
                    format("error"), e.getMessage());
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    @Override
    protected JComponent getInitialFocusComponent() {
        // The base class uses this to force focus onto the username field when the client config
        // asks for it.
        return authPanel.getUsernameField();
    }
}

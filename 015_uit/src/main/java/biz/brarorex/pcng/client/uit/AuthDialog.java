/*
 * Modal login dialog that collects credentials through an AuthPanel and checks them against the
 * ServerConnection. On success it logs the user into the UserClientConfig and refreshes the owning
 * UserClientFrame. When the server demands MFA, the dialog hides itself, opens the external auth
 * URL in the OS browser and polls the server for the outcome. Because the dialog is modal, whoever
 * calls setVisible(true) stays blocked until closeDialog hides it after a login, an MFA hand-off
 * or a cancel.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;
import biz.brarorex.pcng.util.swing.BrowserLinkLabel;
import biz.brarorex.pcng.util.swing.DialogBannerPanel;
import biz.brarorex.pcng.util.swing.DialogUtils;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthDialog extends JDialog {
    private static final Logger logger = LoggerFactory.getLogger(AuthDialog.class);

    /**
     * Foreground colour of the optional register link shown under the buttons.
     */
    private static final Color DEFAULT_LINK_COLOR = new Color(Integer.parseInt("808080", 16));

    private final JButton _okButton;
    private final JButton _cancelButton;
    private final AuthPanel _authPanel;
    private UserClientConfig _clientConfig;
    private final UserClientFrame _uit;
    private ServerConnection _serverConnection;

    public AuthDialog(final UserClientFrame uit, UserClientConfig clientConfig, ServerConnection connection) {
        // The third argument makes the dialog modal, so setVisible(true) blocks the caller until
        // the dialog is hidden.
        super(uit, format("login"), true);
        _uit = uit;
        setServerConnection(connection);
        setClientConfig(clientConfig);

        logger.debug("Displaying auth dialog");
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        // The banner uses the server config held by the client config, while the AuthPanel below
        // is given the connection's own global config.
        ClientGlobalConfigFromServer confFromServer = getClientConfig().getServerGlobalConfig();
        DialogBannerPanel panel = UserClientUtils.getStandardDialogBanner(format("login"), format("description"), confFromServer);
        contentPanel.add(panel, BorderLayout.NORTH);

        // Add username / password and remember me panel
        _authPanel = new AuthPanel(clientConfig, connection.getGlobalConfig());
        contentPanel.add(_authPanel, BorderLayout.CENTER);

        _okButton = new JButton(format("ok"));
        _okButton.addActionListener(e -> okButtonPressed());
        _cancelButton = new JButton(format("cancel"));
        _cancelButton.addActionListener(e -> cancelButtonPressed());

        FormLayout layout = new FormLayout("pref:grow", "pref");
        JPanel south = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, buttonPanel);
        builder.setDefaultDialogBorder();
        builder.append(ButtonBarFactory.buildOKCancelBar(_okButton, _cancelButton));        
        south.add(buttonPanel, BorderLayout.CENTER);
        
        // The register link is added only when the server config enables it; its text comes from
        // the server config and its target URL from the client config.
        if (confFromServer.isShowRegisterLink()) {
            BrowserLinkLabel registerLink = new BrowserLinkLabel(confFromServer.getRegisterLinkText(),
                    clientConfig.getRegisterPageURL());
            registerLink.setForeground(DEFAULT_LINK_COLOR);
            registerLink.setHorizontalAlignment(SwingConstants.RIGHT);
            registerLink.setBorder(BorderFactory.createEmptyBorder(0,0,10,10));
            south.add(registerLink, BorderLayout.SOUTH);
        }
        contentPanel.add(south, BorderLayout.SOUTH);
        
        setContentPane(contentPanel);
        // Pressing Enter in a field triggers OK.
        getRootPane().setDefaultButton(_okButton);
        pack();

        // The packed size becomes the minimum: the resize listener clamps each dimension back up,
        // so a packed 400x250 dialog dragged to 300x200 snaps back to 400x250, while growing is
        // unrestricted.
        final int minWidth = (int)getSize().getWidth();
        final int minHeight = (int)getSize().getHeight();
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                setSize(new Dimension (Math.max(minWidth, getWidth()), Math.max(minHeight, getHeight())));
            }
        });

        // A null argument centres the dialog on the screen.
        setLocationRelativeTo(null);

        MSWindowsUtils.addWindowListenerToBringWindowToFrontOnOpen(this,!_clientConfig.isDisableToastNotifications());
        DialogUtils.forceRepaintAfterOpened(this);
    }

    /**
     * Chooses the ID-number or username call from the panel's mode and passes the selected
     * time-to-live in seconds, then either logs in or shows an error; finally restores the cursor
     * on every path.
     */
    protected void okButtonPressed() {
        logger.debug("OK pressed");
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            String username = _authPanel.getUsername();
            String password = _authPanel.getPassword();
            int ttl = _authPanel.getTimeToLiveSeconds();

            final ClientAuthResponse response;
            if (_authPanel.isAuthByIdNumber()) {
                response = getServerConnection().authenticateUserByIdNumber(username, password, ttl);
            } else {
                response = getServerConnection().authenticateUser(username, password, ttl);
            }
            
            if (response.isSuccess()) {
                logUserIn(false, response, ttl);
                return;
            } else if (response.isMfaRequired()) {
                // The dialog is hidden before the MFA hand-off, so if the browser can't be opened
                // or polling gives no success, the error below is shown while the dialog is
                // already hidden.
                closeDialog();
                if (!UserClientUtils.enforceHigherSec(
                        getServerConnection(), getClientConfig(), username, false)) {
                    DialogUtils.showInformationMessageDialog(this, format("error"), format("no-ssl-for-mfa"));
                    return;
                }

                String extAuthUrl = response.getExtAuthUrl();
                boolean browseSuccess = UserClientUtils.browseUrlInOS(extAuthUrl);
                if (browseSuccess) {
                    // A null result from polling is treated like a failed MFA and falls through to
                    // the error message.
                    ClientAuthResponse mfaResponse = UserClientUtils.pollServerForMfaStatus(response, getServerConnection(), username, this, ttl);
                    if (mfaResponse != null && mfaResponse.isSuccess()) {
                        logger.debug("Pop up MFA success!");
                        logUserIn(true, mfaResponse, ttl);
                        return;
                    }
                }
            }
            // Reached on a plain failure and on any MFA path that didn't succeed. In ID-number
            // mode the server's message is replaced: a blank PIN gives pin-required, a non-blank
            // one gives invalid-id-pin, and without a PIN requirement the message is invalid-id.
            String error = response.getErrorMessage();
            if (_authPanel.isAuthByIdNumber()) {
                if (_authPanel.isRequirePin()) {
                    if (StringUtils.isBlank(password)) {
                        error = format("pin-required");
                    } else {
                        error = format("invalid-id-pin");
                    }
                } else {
                    error = format("invalid-id");
                }
            }
            DialogUtils.showInformationMessageDialog(this, format("error"), error);
        } catch (Exception e) {
            logger.error("Unable to call authentication method: {}", e.getMessage(), e);
            DialogUtils.showInformationMessageDialog(this, format("error"), e.getMessage());
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }       
    }

    /**
     * Logs in under the real name from the response, not the typed username. The cookie is
     * persisted only for TTL -2, the value AuthPanel labels indefinitely, and only when the
     * response carries a non-blank cookie.
     */
    private void logUserIn(boolean isMfa, ClientAuthResponse response, int ttl) {
        logger.debug(isMfa ? "MFA pop up auth success" : "Pop up auth success");
        String username = response.getRealName();
        getClientConfig().loginUser(username);
        _uit.updateDisplay();
        if (ttl == -2 && StringUtils.isNotBlank(response.getAuthCookie())) {
            ClientConfigFile.saveUserAuthCookie(response.getAuthCookie());
        }
        closeDialog();
    }
    
    /**
     * Keys are prefixed with the class's simple name, so format("ok") looks up AuthDialog.ok.
     */
    private static String format(String key, String... args) {
        String fullKey = AuthDialog.class.getSimpleName() + "." + key;
        return Messages.getString(AuthDialog.class, fullKey, args);
    }

    /**
     * closeDialog runs only when doLogout returns normally; if doLogout throws, the exception is
     * logged and the dialog stays open.
     */
    protected void cancelButtonPressed() {
        logger.debug("Cancel pressed");
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _uit.doLogout();
            closeDialog();
        } catch (Exception e) {
            logger.error("Unable to call clear authentication method.", e);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void closeDialog() {
        setVisible(false);
    }

    public ServerConnection getServerConnection() {
        return _serverConnection;
    }

    public void setServerConnection(ServerConnection serverConnection) {
        _serverConnection = serverConnection;
    }
    
    public UserClientConfig getClientConfig() {
        return _clientConfig;
    }

    public void setClientConfig(UserClientConfig clientConfig) {
        this._clientConfig = clientConfig;
    }
}

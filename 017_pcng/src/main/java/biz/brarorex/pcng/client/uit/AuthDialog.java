/*
 * Shows a modal login form and sends the sign-in request when the user confirms. The constructor
 * builds a banner, an AuthPanel for credentials and time-to-live, an OK/Cancel bar and, if the
 * server config asks for it, a register link. It then packs the dialog and keeps that packed size
 * as its minimum. OK reads the panel and calls the matching ServerConnection method. On success it
 * logs the user into UserClientConfig, refreshes the frame and hides the dialog; on failure it
 * shows an error and stays open for another try. Cancel logs out through the frame and hides the
 * dialog. The dialog only hides itself; the caller that showed it is left to dispose it.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthDialog extends JDialog {

    private static final Log logger = LogFactory.getLog(AuthDialog.class);
    private static final Color DEFAULT_LINK_COLOR = new Color(Integer.parseInt("808080", 16));

    private JButton _okButton;
    private JButton _cancelButton;
    private AuthPanel _authPanel;

    private UserClientConfig _clientConfig;
    /**
     * Owning frame; it is refreshed after a successful login and asked to log out on cancel.
     */
    private UserClientFrame _uit;

    private ServerConnection _serverConnection;

    public AuthDialog(final UserClientFrame uit, final UserClientConfig clientConfig, final ServerConnection connection) {
        // The true flag makes the dialog modal, so setVisible(true) blocks the caller until
        // closeDialog hides it.
        super(uit, format("login"), true);
        _uit = uit;
        setServerConnection(connection);
        setClientConfig(clientConfig);

        logger.debug("Displaying auth dialog");
        final JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        // The banner and register link use the server config held by the client config, while the
        // auth panel below is given the connection's global config instead.
        ClientGlobalConfigFromServer confFromServer = getClientConfig().getServerGlobalConfig();
        DialogBannerPanel panel = UserClientUtils.getStandardDialogBanner(format("login"), format("description"), confFromServer);
        contentPanel.add(panel, BorderLayout.NORTH);

        _authPanel = new AuthPanel(clientConfig, connection.getGlobalConfig());
        contentPanel.add(_authPanel, BorderLayout.CENTER);

        _okButton = new JButton(format("ok"));
        _okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                okButtonPressed();
            }
        });
        _cancelButton = new JButton(format("cancel"));
        _cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButtonPressed();
            }
        });
        FormLayout layout = new FormLayout("pref:grow", "pref");
        JPanel south = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, buttonPanel);
        builder.setDefaultDialogBorder();
        builder.append(ButtonBarFactory.buildOKCancelBar(_okButton, _cancelButton));
        south.add(buttonPanel, BorderLayout.CENTER);
        // The link text comes from the server config and the target URL from the client config.
        if (confFromServer.isShowRegisterLink()) {
            BrowserLinkLabel registerLink =
                new BrowserLinkLabel(confFromServer.getRegisterLinkText(), clientConfig.getRegisterPageURL());
            registerLink.setForeground(DEFAULT_LINK_COLOR);
            registerLink.setHorizontalAlignment(SwingConstants.RIGHT);
            registerLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 10));
            south.add(registerLink, BorderLayout.SOUTH);
        }
        contentPanel.add(south, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        // Pressing Enter in any field triggers okButtonPressed.
        getRootPane().setDefaultButton(_okButton);

        // pack sizes the dialog to its preferred size, and the width and height read just after
        // become the floor for all later resizing.
        pack();
        final int minWidth = (int)getSize().getWidth();
        final int minHeight = (int)getSize().getHeight();
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                // Any shrink below the packed size is undone per axis: packed at 400x300 and
                // dragged to 350x320, it is set back to 400x320.
                setSize(new Dimension(Math.max(minWidth, getWidth()),
                        Math.max(minHeight, getHeight())));
            }
        });

        setLocationRelativeTo(null);
        MSWindowsUtils.addWindowListenerToBringWindowToFrontOnOpen(this);
        DialogUtils.forceRepaintAfterOpened(this);
    }

    protected void okButtonPressed() {
        logger.debug("OK pressed");
        try {
            // The wait cursor is put back in the finally block on every path, including
            // exceptions.
            AuthDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            String username = _authPanel.getUsername();
            String password = _authPanel.getPassword();
            // Either a positive number of seconds or one of the sentinels 0, -1 or -2 built by
            // AuthPanel.
            int ttl = _authPanel.getTimeToLiveSeconds();

            ClientAuthResponse response;
            // In ID-number mode the first field is sent as the ID number and the second as the
            // PIN.
            if (_authPanel.isAuthByIdNumber()) {
                response = getServerConnection().authenticateUserByIdNumber(username, password, ttl);
            }
            else {
                response = getServerConnection().authenticateUser(username, password, ttl);
            }

            if (response.isSuccess()) {
                // The name returned by the server replaces the typed text, so an ID-number login
                // is recorded under the real name.
                username = response.getRealName();
                getClientConfig().loginUser(username);
                _uit.updateDisplay();
                // Only the -2 choice, labelled indefinitely in AuthPanel, stores the server's
                // cookie, and a blank cookie is never stored. AuthHandler tries this cookie before
                // it shows the dialog next time.
                if (ttl == -2 && StringUtils.isNotBlank(response.getAuthCookie())) {
                    ClientConfigFile.saveUserAuthCookie(response.getAuthCookie());
                }
                closeDialog();
            }
            else {
                String error = response.getErrorMessage();
                // In ID-number mode the server's message is replaced by a local one. If a PIN is
                // required and left blank, the message is pin-required. If a PIN is required and
                // filled in, it is invalid-id-pin. If no PIN is required, it is invalid-id.
                if (_authPanel.isAuthByIdNumber()) {
                    if (_authPanel.isRequirePin()) {
                        if (StringUtils.isBlank(password)) {
                            error = format("pin-required");
                        }
                        else {
                            error = format("invalid-id-pin");
                        }
                    }
                    else {
                        error = format("invalid-id");
                    }
                }
                DialogUtils.showInformationMessageDialog(this, format("error"), error);
            }
        }
        catch (Exception e) {
            logger.error("Unable to call authentication method: " + e.getMessage(), e);
            DialogUtils.showInformationMessageDialog(this, format("error"), e.getMessage());
        }
        finally {
            AuthDialog.this.setCursor(Cursor.getDefaultCursor());
        }
    }

    private static String format(String key, String... args) {
        // Keys are prefixed with the class's simple name, so "ok" is looked up as "AuthDialog.ok".
        String fullKey = AuthDialog.class.getSimpleName() + "." + key;
        return Messages.getString(AuthDialog.class, fullKey, args);
    }

    protected void cancelButtonPressed() {
        logger.debug("Cancel pressed");
        try {
            AuthDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // closeDialog follows doLogout inside the try, so if logout throws, the error is only
            // logged and the dialog stays visible.
            _uit.doLogout();
            closeDialog();
        }
        catch (Exception e) {
            logger.error("Unable to call clear authentication method.", e);
        }
        finally {
            AuthDialog.this.setCursor(Cursor.getDefaultCursor());
        }
    }

    private void closeDialog() {
        // Hides without disposing; for this modal dialog that releases the caller blocked in
        // setVisible(true).
        setVisible(false);
    }

    public ServerConnection getServerConnection() {
        return _serverConnection;
    }

    public void setServerConnection(final ServerConnection serverConnection) {
        _serverConnection = serverConnection;
    }

    public UserClientConfig getClientConfig() {
        return _clientConfig;
    }

    public void setClientConfig(final UserClientConfig clientConfig) {
        _clientConfig = clientConfig;
    }
}

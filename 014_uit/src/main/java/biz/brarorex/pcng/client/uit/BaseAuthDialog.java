/*
 * Provides the modal login dialog shared by login dialogs: a banner, a subclass-supplied auth
 * panel, OK and Cancel buttons and an optional register link. Subclasses must call
 * setupCommonComponents from their constructor after super. It calls the abstract
 * initAndGetAuthPanel and createOkButton and then getInitialFocusComponent, so these must already
 * work at that point. On success subclasses call logUserIn, which records the user in the client
 * config, refreshes the owner frame and may save an auth cookie. Cancel and closing the window
 * both log out through the frame.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAuthDialog extends JDialog {
    private static final Logger logger =
            LoggerFactory.getLogger(BaseAuthDialog.class);

    private static final Color DEFAULT_LINK_COLOR =
            new Color(Integer.parseInt("808080", 16));

	/**
	 * Set once by the constructor; subclasses use them to reach the server and update the client.
	 */
	protected final UserClientFrame userClientFrame;
	protected final UserClientConfig clientConfig;
    protected final ServerConnection serverConnection;
    protected JButton okButton;
    protected JButton cancelButton;

    protected BaseAuthDialog(UserClientFrame userClientFrame,
                          UserClientConfig clientConfig,
                          ServerConnection connection) {
        // Modal and owned by the client frame. format is static, so it can be called here before
        // the instance exists.
        super(userClientFrame, format("login"), true);

        this.userClientFrame = userClientFrame;
        this.clientConfig = clientConfig;
        this.serverConnection = connection;
    }

    protected void setupCommonComponents() {
        // Setup the content pane
        final JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        ClientGlobalConfigFromServer confFromServer =
                clientConfig.getServerGlobalConfig();

        DialogBannerPanel panel = UserClientUtils.getStandardDialogBanner(
                format("login"),
                format("description"), confFromServer);
        contentPanel.add(panel, BorderLayout.NORTH);

        logger.debug("Displaying auth dialog");

        BaseAuthPanel authPanel = initAndGetAuthPanel();
        contentPanel.add(authPanel, BorderLayout.CENTER);

        // Setup the ok / cancel / register buttons
        this.okButton = createOkButton();

        this.cancelButton = new JButton(format("cancel"));
        this.cancelButton.addActionListener(e -> cancelButtonPressed());

        // Add the button bar to the south of the content pane
        FormLayout layout = new FormLayout("pref:grow", "pref");

        JPanel south = new JPanel(new BorderLayout());

        // Add ok/cancel buttons
        JPanel buttonPanel = new JPanel();
        DefaultFormBuilder builder = new DefaultFormBuilder(layout,
                buttonPanel);
        builder.setDefaultDialogBorder();
        builder.append(ButtonBarFactory.buildOKCancelBar(this.okButton,
                this.cancelButton));
        south.add(buttonPanel, BorderLayout.CENTER);

        // The register link appears only when the server config enables it. Its text comes from
        // the server and its target from the client config.
        if (confFromServer.isShowRegisterLink()) {
            // Add registration link below OK/Cancel
            BrowserLinkLabel registerLink = new BrowserLinkLabel(
                    confFromServer.getRegisterLinkText(),
                    this.clientConfig.getRegisterPageURL());
            registerLink.setForeground(DEFAULT_LINK_COLOR);
            registerLink.setHorizontalAlignment(SwingConstants.RIGHT);
            registerLink.setBorder(BorderFactory.createEmptyBorder(
                    0, 0, 10, 10));
            south.add(registerLink, BorderLayout.SOUTH);
        }

        contentPanel.add(south, BorderLayout.SOUTH);

        // Set the main panel to the content pane
        setContentPane(contentPanel);

        // Pressing Enter in any field triggers OK.
        getRootPane().setDefaultButton(this.okButton);

        // Use the panel's preferred size
        pack();

        // The packed size becomes the minimum, and the listener below snaps any smaller resize
        // back. For example, a packed 400x250 dialog dragged to 300x300 becomes 400x300.
        final int minWidth = (int) getSize().getWidth();
        final int minHeight = (int) getSize().getHeight();

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                setSize(new Dimension(Math.max(minWidth, getWidth()),
                        Math.max(minHeight, getHeight())));
            }
        });

        // Center on screen
        setLocationRelativeTo(null);

        // The close box runs cancelButtonPressed instead of just hiding, so the frame's logout
        // runs on both ways out.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelButtonPressed();
            }
        });

        // The Windows alert flag is the inverse of the client's disable-toast-notifications
        // setting.
        MSWindowsUtils.addWindowListenerToBringWindowToFrontOnOpen(this,
                !clientConfig.isDisableToastNotifications());

        // Must run after initAndGetAuthPanel so getInitialFocusComponent can return the subclass's
        // field.
        addInitialFocusBehaviour();
        DialogUtils.forceRepaintAfterOpened(this);
    }

    protected abstract BaseAuthPanel initAndGetAuthPanel();
    protected abstract JButton createOkButton();

    protected void logUserIn(ClientAuthResponse response, int ttl) {
        // Records the response's real name, not the typed username, as the logged-in user before
        // the dialog is hidden.
        String username = response.getRealName();
        this.clientConfig.loginUser(username);
        this.userClientFrame.updateDisplay();
        // A ttl of -2 means the user is remembered indefinitely
        if (ttl == -2 &&
                StringUtils.isNotBlank(response.getAuthCookie())) {
            ClientConfigFile.saveUserAuthCookie(response.getAuthCookie());
        }
        closeDialog();
    }

    protected void cancelButtonPressed() {
        logger.debug("Cancel pressed");
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // If doLogout throws, closeDialog is skipped, the dialog stays open and the error is
            // only logged.
            this.userClientFrame.doLogout();
            closeDialog();
        } catch (Exception e) {
            logger.error("Unable to call clear authentication method.", e);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    protected void closeDialog() {
        // Hides the dialog without disposing it.
        this.setVisible(false);

    }

    protected static String format(String key, String... args) {
        // Every key gets the AuthDialog prefix and is resolved against the AuthDialog class, for
        // subclasses too. For example, format("ok") looks up AuthDialog.ok.
        String fullKey = "AuthDialog." + key;
        return Messages.getString(AuthDialog.class, fullKey, args);
    }

    protected JComponent getInitialFocusComponent() {
        // To be overloaded by child classes
        return null;
    }

    private void addInitialFocusBehaviour() {
        final JComponent initialFocusComponent = getInitialFocusComponent();

        // Force focus onto the initial component once the dialog is opened
        if (initialFocusComponent != null &&
                this.clientConfig.isForceAuthPopupFocus()) {
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    forceFocusOnComponent(initialFocusComponent);
                }
            });
        }
    }

    private void forceFocusOnComponent(final JComponent focusComponent) {
        // The OS-specific foreground calls run first, then the generic Swing requests. The last
        // request is queued with invokeLater, so it runs after events already pending on the event
        // thread.
        if (SystemUtils.IS_OS_WINDOWS) {
            MSWindowsUtils.makeWindowOnTopAndOnFocus(this);
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            MacUtils.requestForeground(this);
        }

        toFront();
        requestFocus();
        requestFocusInWindow();
        focusComponent.requestFocusInWindow();

        // And then request again, later
        SwingUtilities.invokeLater(focusComponent::requestFocusInWindow);
    }
}

/*
 * Modal login dialog that checks a typed user name and password through the server connection. On
 * success it stores the name returned by the server in the client config, may save that name to
 * the user-level config file, marks the client as identified, and hides itself. On failure it
 * shows the error message from the response, or from the exception, and stays open. Cancel hides
 * it without touching the config. The layout is built once in the constructor, and the packed size
 * becomes a minimum that resizing cannot shrink below.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;
import biz.brarorex.pcng.util.swing.DialogBannerPanel;
import biz.brarorex.pcng.util.swing.DialogUtils;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdentDialog extends JDialog
{
    private static final Log logger = LogFactory.getLog(IdentDialog.class);

    private JButton _okButton;
    private JButton _cancelButton;
    private JTextField _userNameField;
    private JPasswordField _passwordField;
    private JCheckBox _rememberIdentityCheckBox;
    private UserClientConfig _clientConfig;
    private ServerConnection _serverConnection;

    public IdentDialog(UserClientFrame uit, UserClientConfig clientConfig, ServerConnection connection)
    {
        // The true argument makes the dialog modal, so a caller's setVisible(true) blocks until
        // closeDialog hides it.
        super(uit, format("login"), true);
        logger.debug("Displaying " + "identity" + " dialog");
        DialogUtils.setAlwaysOnTop(this, true); // Make sure this shows at top
        toFront();

        _serverConnection = connection;
        _clientConfig = clientConfig;

        layoutComponents();
        // When the window first opens, the listener tries the native Windows raise and falls back
        // to toFront.
        MSWindowsUtils.addWindowListenerToBringWindowToFrontOnOpen(this);

        DialogUtils.forceRepaintAfterOpened(this);
    }

    private void layoutComponents()
    {
        // Create content pane
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        // Top banner with title
        ClientGlobalConfigFromServer confFromServer = _clientConfig.getServerGlobalConfig();
        // The title and description come from message keys, and the banner is built with the
        // server-supplied global config.
        DialogBannerPanel bannerPanel = UserClientUtils.getStandardDialogBanner(format("login"), format("description"), confFromServer);
        contentPanel.add(bannerPanel, BorderLayout.NORTH);

        // Columns are: a 15dlu left margin, a right-aligned label column at least 40dlu wide, a
        // 3dlu gap, a growing field column at least 120dlu wide, and a 20dlu right margin. The
        // growing empty rows at the top and bottom centre the four content rows vertically. Rows
        // 2, 4 and 6 (description, user name, password) are grouped to equal height, while row 8
        // with the check box is not.
        FormLayout layoutCenter = new FormLayout(
                "15dlu, right:max(pref;40dlu), 3dlu, max(pref;120dlu):grow, 20dlu",
                "0dlu:grow, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 0dlu:grow" );

        // Group the rows together vertically
        layoutCenter.setRowGroups(new int[][] { {2, 4, 6} });

        // Add a description, then user name and password
        JPanel centerPanel = new JPanel();
        DefaultFormBuilder builder = new DefaultFormBuilder(layoutCenter, centerPanel);
        builder.setDefaultDialogBorder();

        // Starts at the first content row in the label column; the description spans three
        // columns, covering label, gap and field.
        builder.setRow(2);
        builder.setColumn(2);
        builder.append(new JLabel(format("detailed-description")), 3);

        // nextLine(2) steps over the 3dlu gap row to the next content row, and setColumn(2) puts
        // the cursor back at the label column before the label and field are appended.
        builder.nextLine(2);
        builder.setColumn(2);
        _userNameField = new JTextField();
        builder.append(format("username"), _userNameField);

        builder.nextLine(2);
        builder.setColumn(2);
        _passwordField = new JPasswordField();
        builder.append(format("password"), _passwordField);

        builder.nextLine(2);
        builder.setColumn(4);
        // The box starts checked unless the config demands the identity be requested every time;
        // it sits in column 4, under the fields.
        boolean remember = !_clientConfig.isAlwaysRequestIdentity();
        _rememberIdentityCheckBox = new JCheckBox(format("remember"), remember);
        builder.append(_rememberIdentityCheckBox);

        contentPanel.add(centerPanel, BorderLayout.CENTER);

        // Ok & Cancel buttons
        _okButton = new JButton(format("ok"));
        _okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okButtonPressed();
            }
        });

        _cancelButton = new JButton(format("cancel"));
        _cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelButtonPressed();
            }
        });

        FormLayout layoutFooter = new FormLayout("pref:grow", "pref");
        JPanel buttonPanel = new JPanel();
        builder = new DefaultFormBuilder(layoutFooter, buttonPanel);
        builder.setDefaultDialogBorder();

        JPanel buttonPanelInner = ButtonBarFactory.buildOKCancelBar(_okButton, _cancelButton);
        builder.append(buttonPanelInner);

        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(contentPanel);
        // Pressing Enter anywhere in the dialog triggers OK.
        this.getRootPane().setDefaultButton(_okButton);
        pack();

        // The packed size is the minimum; any smaller resize is pushed back up. For example,
        // packed at 400x250 and dragged to 300x300, the dialog is reset to 400x300.
        final int minWidth = (int)getSize().getWidth();
        final int minHeight = (int)getSize().getHeight();
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                setSize(new Dimension(Math.max(minWidth, getWidth()), Math.max(minHeight, getHeight())));
            }
        });
        // A null reference centres the dialog on the screen.
        setLocationRelativeTo(null); // Center
    }

    protected void okButtonPressed()
    {
        try
        {
            logger.debug("OK button pressed");
            // The server check runs on the calling thread, so a wait cursor is shown; finally
            // restores the normal cursor whatever the outcome.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String username = _userNameField.getText();
            String password = new String(_passwordField.getPassword());
            ClientAuthResponse response = _serverConnection.checkIdentity(username, password);
            // From here on, the name used is the one the server returns, not what was typed; that
            // name is what the config stores and what may be saved.
            username = response.getRealName();
            if (response.isSuccess())
            {
                _clientConfig.setDisplayUserName(username);
                _clientConfig.setUserName(username);
                // The name is saved only if the box is checked and it differs, ignoring case, from
                // the operating-system login name in user.name.
                if (_rememberIdentityCheckBox.isSelected() && !username.equalsIgnoreCase(System.getProperty("user.name")))
                {
                    logger.debug("Saving identity to file: " + username);
                    ClientConfigFile.saveUsernameToUserLevelConfig(username);
                    logger.debug("Completed save of identity file.");
                }
                // The client is marked identified only after both config names are set, and only
                // then is the dialog hidden.
                _clientConfig.setSuccessfullyIdentified(true);
                closeDialog();
            }
            else
            {
                DialogUtils.showInformationMessageDialog(
                    this, format("error"), response.getErrorMessage());
            }
        }
        catch (Throwable e)
        {
            // Any Throwable from the server call is logged and its message shown, and the dialog
            // stays open for another attempt.
            logger.error("Unable to call authentication method: " + e.getMessage(), e);
            DialogUtils.showInformationMessageDialog(this, format("error"), e.getMessage());
        }
        finally
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Prefixes the key with "IdentDialog." and resolves it with AuthDialog.class, so format("ok")
     * looks up IdentDialog.ok there.
     */
    private static String format(String key, String... args) {
        String fullKey = "IdentDialog." + key;
        return Messages.getString(AuthDialog.class, fullKey, args);
    }

    protected void cancelButtonPressed()
    {
        logger.debug("Cancel button pressed");
        closeDialog();
    }

    /**
     * Only hides the dialog; because it is modal, this lets the blocked setVisible(true) caller
     * continue.
     */
    private void closeDialog()
    {
        setVisible(false);
    }
}

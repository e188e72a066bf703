/*
 * Lets a user link a card number to their account by entering a username and password. The
 * constructor lays out a wrapped explanation, the two fields and an associate button. The button
 * and the hard Enter key both run okPressed, which sends the credentials and the card number to
 * the server connection in one call. Either way, a message dialog reports success or failure, and
 * dismissing it asks the controller to exit. An error in either step makes the controller restart.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * Dialog for performing card association with a 
 * username and password
 * 
 */
public class CardAssociationUsernamePasswordDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(CardAssociationUsernamePasswordDialog.class);

    private TextField _userNameField;
    private TextField _passwordField;

    /**
     * The empty default is replaced by the constructor argument, and that value is sent unchanged
     * with the credentials.
     */
    private String _cardNumber = "";

    public CardAssociationUsernamePasswordDialog(Window parentWindow, String cardNumber) {
        super(parentWindow, false);

        _cardNumber = cardNumber;
        logger.debug("cardNumber = " + cardNumber);

        ActionListener okHandler = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    okPressed();
                } catch (Throwable t) {
                    getController().restartDueToError(
                            "Error occurred processing card association password. " + t.getMessage(), t);
                }
            }
        };

        addHardKeyEnterListener(okHandler);

        // button title bar
        addTitleBar(ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate-card-account"));

        // footer bar
        addFooterBar();
        addExitButton();

        setExitButtonText(ClientConfig.getString("cancel"));

        int space = getSpace();
        int border = getBorderSpace();

        int w = getWidth(); // screen width
        int h = getHeight(); // screen height
        int labelFieldWidth = w - 2 * border;
        int buttonHeight = getButtonHeight();
        int y = getTitleBarHeight() + border;

        // --- info (multi-line text)

        String infoText = ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate-card-account-msg");
        String[] infoTextLines = splitTextForWidth(labelFieldWidth, infoText);

        LabelArea infoLabelArea = newLabelArea(null);
        // The explanation block takes a quarter of the height below y, less 16. For example, a
        // height of 480 with y at 60 gives (480 - 60 - 16) / 4 = 101, and that height, not the
        // line count, sets where the username field goes.
        infoLabelArea.setBounds(border, y, labelFieldWidth, (h - y - 16) / 4);
        add(infoLabelArea);

        addTextToLabelArea(infoLabelArea, infoTextLines);

        y += infoLabelArea.getHeight() + space;

        // The user and password labels reuse the login dialog's text keys.
        _userNameField = newTextField(ClientConfig.getString("AuthUsernamePasswordDialog.user"));
        _userNameField.layout(this, border, y, labelFieldWidth, buttonHeight);
        // Only the username field takes input from the hard keys.
        _userNameField.acceptInputFromHardKeys();
        y += buttonHeight + space;

        // password
        _passwordField = newMaskedTextField(ClientConfig.getString("AuthUsernamePasswordDialog.pwd"));
        _passwordField.layout(this, border, y, labelFieldWidth, buttonHeight);

        y += buttonHeight + space;

        addHardKeyResetListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _userNameField.setText("");
                _passwordField.setText("");
            }
        });

        // login and associate button
        int x = 200;
        PanelButton b = newPrimaryButton(ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate"));
        b.setBounds(w - x - border, y, x, buttonHeight);
        b.addActionListener(okHandler);
        add(b);
    }

    protected void okPressed() {
        reportActivity("button: ok");

        // Neither value is trimmed or checked here; both go to the server exactly as typed.
        String userName = _userNameField.getText();
        String password = _passwordField.getText();

        if (logger.isDebugEnabled()) {
            logger.debug("Attempting login as user: " + userName
                    + " Password: (masked)");
        }
        // Runs when the result message is dismissed and sends the user out through the
        // controller's exit, whatever the outcome. A failure there also triggers a restart.
        ActionListener returnToWelcome = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    getController().userRequestedExit();
                } catch (Throwable t) {
                    getController().restartDueToError(
                            "Error occurred completing card association password. " + t.getMessage(), t);
                }
            }
        };

        ServerConnection conn = getController().getConnection();
        // Only the exact string SUCCESS counts as associated; any other value, including null, is
        // shown as a failure.
        String acnwu = conn.associateCardNoWithUserWithPassword(userName, password, _cardNumber);

        logger.debug("acnwu: " + acnwu);
        MessageDialog md = new MessageDialog(this, returnToWelcome);
        String msg;
        String msgTitle;
        if ("SUCCESS".equals(acnwu)) {
            msgTitle = ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate-success");
            // On success the entered user name follows the title text. Every message then gets a
            // period, a blank line and the return hint.
            msg = msgTitle + " " + userName;
        } else {
            msgTitle = ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate-fail");
            msg = msgTitle;
        }

        md.showMessage(
                msgTitle,
                msg
                        + ".\n\n" + ClientConfig.getString("CardAssociationUsernamePasswordDialog.ok-return"));
    }

    @Override
    public boolean showAndStart() {
        logger.debug("Showing the username/password authentication dialog");
        show();
        getController().updateDeviceStatusSafe(false, false, "Awaiting user login.");
        return true;
    }

}

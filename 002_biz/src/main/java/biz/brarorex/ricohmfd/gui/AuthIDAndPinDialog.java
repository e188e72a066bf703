/*
 * Builds a login panel where the user types an ID and, when configuration requires it, a PIN, then
 * has the controller authenticate them. The title-bar login button, the bottom login button and
 * the hard Enter key share one listener that calls logonPressed. logonPressed trims the ID and
 * passes it with the PIN to the static authenticateWithIDAndPIN. That method maps the returned
 * status string to an outcome: it notifies the controller on success, opens a PIN association
 * dialog when a new PIN is needed, or shows a message dialog with the failure reason.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import java.util.Hashtable;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Authentication mode: card id and PIN
 */

public class AuthIDAndPinDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(AuthIDAndPinDialog.class);

    /**
     * Both fields are assigned in the constructor before the reset hard-key listener is
     * registered, so that listener never sees them null.
     */
    private TextField _idField;
    private TextField _pinField;

    public AuthIDAndPinDialog(Window parentWindow) {
        super(parentWindow, false);

        ClientConfig config = getClientConfig();

        // Any Throwable from the login path, including runtime errors from the server call,
        // becomes a controller restart whose message is the localized error text followed by the
        // exception message.
        ActionListener logonHandler = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    logonPressed();
                } catch (Throwable t) {
                    getController().restartDueToError(
                            ClientConfig.getString("AuthIDAndPinDialog.error-while-login") + " " + t.getMessage(), t);
                }
            }
        };

        newButton(ClientConfig.getString("login")).addActionListener(logonHandler);
        addHardKeyEnterListener(logonHandler);

        // button title bar
        addTitleBar(ClientConfig.getString("AuthIDAndPinDialog.enter-id"));

        // footer bar
        addFooterBar();
        addExitButton();

        setExitButtonText(ClientConfig.getString("cancel"));

        // Rows stack top to bottom: y starts below the title bar plus one border, and each row
        // adds one button height plus the spacing. Fields span the width minus a border on each
        // side.
        int w = getWidth(); // screen width
        int space = getSpace();
        int border = getBorderSpace();
        int editWidth = w - border * 2;
        int buttonHeight = getButtonHeight();
        int y = getTitleBarHeight() + border;

        // id input field
        _idField = newTextField(ClientConfig.getString("AuthIDAndPinDialog.id"),
                config.isAuthMaskID());
        _idField.layout(this, border, y, editWidth, buttonHeight);
        _idField.acceptInputFromHardKeys();
        y += buttonHeight + space;

        // Pin input field
        _pinField = newMaskedTextField(ClientConfig.getString("AuthIDAndPinDialog.pin"));
        // When no PIN is required the field is hidden but still laid out, so its row stays
        // reserved and the login button does not move. Its text is still read and sent at login.
        if (!config.isAuthIDPinRequired()) {
            _pinField.setVisible(false);
        }
        _pinField.layout(this, border, y, editWidth, buttonHeight);
        y += buttonHeight + space;

        addHardKeyResetListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _idField.setText("");
                _pinField.setText("");
            }
        });

        // login button on the bottom of the dialog
        int x = 200;
        PanelButton logonButton = newPrimaryButton(ClientConfig.getString("login"));
        logonButton.setBounds(w - x - border, y, x, buttonHeight);
        logonButton.addActionListener(logonHandler);
        add(logonButton);
    }

    protected void logonPressed() {
        reportActivity("button: logon");

        // read input
        String id = StringUtils.trimToEmpty(_idField.getText());
        String pin = _pinField.getText();

        authenticateWithIDAndPIN(this, id, pin);
    }

    /**
     * Authenticates the user with the given ID and PIN. On success the controller
     * is notified; otherwise a message dialog explains the failure, or the PIN
     * association dialog is shown if a new PIN is required.
     */
    public static void authenticateWithIDAndPIN(
                BaseDialog baseDialog,
                String idValue,
                String pinValue) {

        // An empty or whitespace-only ID stops here with a prompt and never reaches the
        // controller.
        if (StringUtils.isBlank(idValue)) {
            MessageDialog d = new MessageDialog(baseDialog);
            d.showMessage(
                    ClientConfig.getString("FirstStartConfigDialog.info-required"),
                    ClientConfig.getString("AuthIDAndPinDialog.id-required"));
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Attempting login with ID: " + idValue + " PIN: (masked)");
        }

        Controller controller = baseDialog.getController();
        Hashtable<String, ?> r = controller.authenticateUserWithID(idValue, pinValue);

        String loginStatus = (String) r.get("status");

        String msg = null;

        if ("SUCCESS".equals(loginStatus)) {
            String authenticatedUserName = (String) r.get("userName");
            int autoReleaseDeviceJobCount = Controller.getAutoReleasedJobCount(r);
            // On success the controller gets the user name returned by the server, not the typed
            // ID, and empty strings for the other two credential values. Returning here skips the
            // failure dialog.
            controller.userAuthenticated(
                    authenticatedUserName,
                    "",
                    "",
                    autoReleaseDeviceJobCount);
            return;

        } else if ("ACCESS_DENIED".equals(loginStatus)) {
            msg = ClientConfig.getString("CardReaderController.access-denied");
        } else if ("FAILED".equals(loginStatus)) {
            msg = ClientConfig.getString("CardReaderController.bad-authentication");
        } else if ("PIN_REQUIRED".equals(loginStatus)) {
            msg = ClientConfig.getString("AuthIDAndPinDialog.pin-required");
        } else if ("NEW_PIN_REQUIRED".equals(loginStatus)) {
            if (logger.isDebugEnabled()) {
                logger.debug("ID authentication: new pin required");
            }
            // NEW_PIN_REQUIRED leaves msg null, so no failure dialog follows. Instead a PIN
            // association dialog for this ID opens on the root frame, and the other windows are
            // closed.
            PinAssociationDialog d = new PinAssociationDialog(
                    controller.getRootFrame(),
                    idValue,
                    true);
            controller.showAndStartDialogAndCloseOtherWindows(d);
        } else {
            // Any other status, including a missing one, uses the server's statusMessage, with a
            // generic localized error when that is blank.
            msg = (String) r.get("statusMessage");
            if (StringUtils.isBlank(msg)) {
                msg = ClientConfig.getString("CardReaderController.unknown-login-error");
            }
        }

        // msg is null only on the NEW_PIN_REQUIRED path, because success has already returned.
        // Every other outcome shows the failure dialog with the reason after a blank line.
        if (msg != null) {
            MessageDialog d = new MessageDialog(baseDialog);
            d.showMessage(
                    ClientConfig.getString("AuthIDAndPinDialog.login-failed"),
                    ClientConfig.getString("AuthIDAndPinDialog.login-unable") + "\n\n" + msg);
        }
    }

    @Override
    public boolean showAndStart() {
        logger.debug("Showing the ID/PIN authentication dialog");
        show();
        getController().updateDeviceStatusSafe(false, false, "Awaiting user login.");
        return true;
    }

}

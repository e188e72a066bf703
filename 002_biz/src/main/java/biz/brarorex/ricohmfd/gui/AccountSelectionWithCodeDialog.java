/*
 * Shows an empty titled dialog and opens the soft keyboard for a shared-account code through
 * AccountSelectionWithCodeHelper. A valid code goes to the controller, a bad code reopens the
 * keyboard, and cancelling exits.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.Window;

import org.apache.log4j.Logger;

/**
 * Prompt for the account code.
 */
public class AccountSelectionWithCodeDialog extends BaseDialog {
    private static final Logger logger = Logger.getLogger(AccountSelectionWithCodeDialog.class);

    public AccountSelectionWithCodeDialog(Window parent) {
        super(parent, false);
    }

    public boolean showAndStart() {
        logger.debug("Selecting account with code");
        // Add a title bar
        addTitleBar(ClientConfig.getString("AccountSelectionLongListDialog.select-account"));
        addFooterBar();
        // Shown before the helper starts so this dialog is on screen as the keyboard's caller.
        show();

        // Display the keyboard
        AccountSelectionWithCodeHelper h = new AccountSelectionWithCodeHelper(this, new AccountSelectionWithCodeHelper.AccountSelectedListener() {
            public void accountSelected(ServerConnection.SharedAccount acct) {
                getController().selectedSharedAccount(acct);
            }

            public void cancelled() {
                // Treat cancel the same as exit.
                getController().userRequestedExit();
            }

            // True makes the helper reopen the keyboard after an error message, since this screen
            // offers no other choice.
            public boolean retryAccountSelection() {
                return true;
            }

        });
        h.startAccountSelectionWithCode();

        return true;
    }
}

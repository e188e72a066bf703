package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;

/**
 * Reads an account code from the soft keyboard, looks it up for the logged-in user and reports
 * cancel or retry through the listener.
 */
public class AccountSelectionWithCodeHelper {
    private BaseDialog _caller;
    private AccountSelectedListener _listener;

    public AccountSelectionWithCodeHelper(BaseDialog caller, AccountSelectedListener listener) {
        this._caller = caller;
        this._listener = listener;
    }

    public void startAccountSelectionWithCode() {
        try {
            // Any failure to open the keyboard, including errors, restarts the client through the
            // controller.
            RicohUtils.displaySoftKeyboard(this._caller, ClientConfig.getString("AccountSelectionWithCodeHelper.enter-code-pin"), "", 100, false, ClientConfig.getInstance().isForceQwertySoftKeyboard(), new RicohUtils.SoftKeyboardResultListener() {
                public void result(String s) {
                    // A null result means the user cancelled the keyboard.
                    if (s == null) {
                        _listener.cancelled();
                    }
                    else {
                        checkAccountCode(s);
                    }
                }
            });
        }
        catch (Throwable e) {
            // The soft keyboard could not be displayed.
            _caller.getController().restartDueToError(ClientConfig.getString("AccountSelectionWithCodeHelper.cannot-open-keyboard"), e);
        }
    }

    private void checkAccountCode(String accountCode) {
        try {
            // Blank or whitespace-only codes never reach the server. Without retry they are
            // dropped with no message.
            if (StringUtils.isBlank(accountCode)) {
                _caller.reportActivity("button: blank code");
                if (_listener.retryAccountSelection()) {
                    displayMessageAndRetryIfRequired(ClientConfig.getString("AccountSelectionWithCodeHelper.account-not-found"), ClientConfig.getString("AccountSelectionWithCodeHelper.no-matching-account"));
                }
                return;
            }
            // See if this code identifies an account
            ClientGlobal global = ClientGlobal.getInstance();
            // A null result means no account matches this code for this user.
            ServerConnection.SharedAccount acc = this._caller.getConnection().getSharedAccountByFullCode(global.getLoggedInUserName(), accountCode);
            if (acc == null) {
                // Not a known code.
                displayMessageAndRetryIfRequired(ClientConfig.getString("AccountSelectionWithCodeHelper.account-not-found"), ClientConfig.getString("AccountSelectionWithCodeHelper.no-matching-account"));
                return;
            }
            // If account is disabled than disallow it.
            if (!acc.enabled) {
                displayMessageAndRetryIfRequired(ClientConfig.getString("AccountSelectionShortListDialog.account-disabled"), ClientConfig.getString("AccountSelectionShortListDialog.account-disabled-msg"));
                return;
            }

            // Success. A shared account exists with this code and the user
            // can charge it.
            _caller.getController().selectedSharedAccount(acc);
        }
        catch (Exception e) {
            // Any exception from the lookup restarts the client, and the exception message is
            // appended to the shown text.
            _caller.getController().restartDueToError(ClientConfig.getString("AccountSelectionWithCodeHelper.error-account-code") + " " + e.getMessage(), e);
        }

    }

    private void displayMessageAndRetryIfRequired(String title, String message) {
        // The retry decision is made when the user dismisses the message.
        MessageDialog md = new MessageDialog(_caller, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Retry
                _caller.reportActivity("button: msg-and-retry");
                if (_listener.retryAccountSelection()) {
                    // Reopens the keyboard on its own thread after a delay, so the message can
                    // close first and the button handler is not blocked. An interrupt only
                    // shortens the wait.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                try {
                                    // Sleep half a sec so that the message pops up and then the
                                    // virtual keyboard.
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e) {
                                }
                                AccountSelectionWithCodeHelper.this.startAccountSelectionWithCode();
                            }
                            catch (Throwable e) {
                                // This thread has no caller to pass errors to, so any failure
                                // restarts the client.
                                _caller.getController().restartDueToError("Error entering PIN/code: " + e.getMessage(), e);
                            }
                        }
                    }, "retry-code-" + System.currentTimeMillis());
                    t.start();
                }
            }
        });
        md.showMessage(title, message);
    }

    /**
     * Something that will be notified when a shared account has been selected. If the user cancels then {@link #cancelled()} will be called
     * instead.
     * <p>
     * If there is an error then it will automatically be displayed to the user and {@link #retryAccountSelection()} will be called. If that
     * request returns true then the user will be asked for the account code again.
     */
    public static interface AccountSelectedListener {
        void accountSelected(ServerConnection.SharedAccount acct);

        void cancelled();

        boolean retryAccountSelection();
    }
}

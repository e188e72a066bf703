/*
 * Builds an account-selection screen that lays out up to 10 buttons (8 on a small panel) in two
 * columns: an optional personal-account button, an optional enter-code button, then shared-account
 * buttons filling the remaining slots. getMaxAccountsForShortList uses the same slot arithmetic,
 * so callers can tell whether a list of accounts fits here. Button presses hand the choice to the
 * controller from getController(). A code-entry press delegates to AccountSelectionWithCodeHelper.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;

import java.util.List;

import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * Present the selection list to the user.
 */
public class AccountSelectionShortListDialog extends BaseDialog {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(AccountSelectionShortListDialog.class);
    /**
     * Total button slots on a normal panel; half of this count goes in each column.
     */
    private static final int MAX_BUTTONS_TO_DISPLAY = 10;
    private static final int MAX_BUTTONS_TO_DISPLAY_SMALL = 8;

    /**
     * Holds ServerConnection.SharedAccount items, cast on read; showAndStart reorders this same
     * list in place when moving the default account to the front.
     */
    private List _accounts;

    public AccountSelectionShortListDialog(Window parent, List accounts) {
        super(parent, false);
        this._accounts = accounts;
    }

    private static int getMaxButtonsToDisplay() {
        return ClientConfig.getInstance().isDevicePanelSmall() ? MAX_BUTTONS_TO_DISPLAY_SMALL : MAX_BUTTONS_TO_DISPLAY;
    }

    /**
     * Each of the personal and enter-code buttons uses up a slot, e.g. 10 - 1 - 1 = 8 accounts on
     * a normal panel with both allowed; a null user keeps the full count.
     */
    public static int getMaxAccountsForShortList(ServerConnection.UserDetails ud) {
        if (ud == null) {
            return getMaxButtonsToDisplay();
        }
        int max = getMaxButtonsToDisplay();
        if (ud.canChargePersonal) {
            max--;
        }
        if (ud.canChargeSharedWithCode) {
            max--;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Short list can display up to: " + max + " accounts.");
        }
        return max;
    }

    public boolean showAndStart() {
        final ClientGlobal global = ClientGlobal.getInstance();
        final ServerConnection.UserDetails ud = global.getLoggedInUserDetails();

        // Top of the first column, just below the title bar; the second column restarts at this
        // same height.
        int currentY = getTitleBarHeight() + getBorderSpace() / 2;

        // Add a title bar
        addTitleBar(ClientConfig.getString("AccountSelectionLongListDialog.select-account"));

        // When the controller needs a release station or home screen, the exit slot becomes a back
        // button to the post-login screen instead of a plain exit.
        if (getController().isReleaseStationRequired() || getController().isHomeScreenRequired()) {
            PanelButton backButton = newButton(ClientConfig.getString("back"));
            backButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    reportActivity("button: back");
                    getController().displayPostLoginScreen();
                }
            });
            addExitButton(backButton);
        }
        else {
            addExitButton();
        }

        addFooterBar();

        // optionCount only decides between the no-accounts label and the buttons; the layout below
        // counts placed buttons separately in buttonCount.
        int optionCount = 0;
        if (ud.canChargePersonal) {
            optionCount++;
        }
        if (ud.canChargeSharedWithCode) {
            optionCount++;
        }
        optionCount += _accounts.size();

        if (logger.isDebugEnabled()) {
            logger.debug("Options: " + optionCount);
        }
        // Two columns share the width inside the borders, with one gap between them, e.g. (600 -
        // 2*10 - 10) / 2 = 285.
        int buttonWidth = ((getWidth() - (2 * getBorderSpace()) - getSpace()) / 2);

        int buttonCount = 0;

        // Check we have accounts to display
        if (optionCount == 0) {
            Label l = newLabel(ClientConfig.getString("AccountSelectionShortListDialog.no-accounts"));
            l.setBounds(getBorderSpace(), currentY, getWidth() - (getBorderSpace() * 2), 22);
            add(l);
        }
        else {
            // Should we add "Personal Account"
            if (ud.canChargePersonal) {
                PanelButton b = newButton(ClientConfig.getString("AccountSelectionLongListDialog.personal-account"));
                b.setBounds(getBorderSpace(), currentY, buttonWidth, getButtonHeight());
                b.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        reportActivity("button: personal");
                        getController().selectedPersonalAccount();
                    }
                });
                add(b);
                buttonCount++;
                currentY += getButtonHeight() + getSpace();
            }

            // Should we add "Enter Account Number"
            if (ud.canChargeSharedWithCode) {
                // A shorter label key is used on small panels, where the button is narrower.
                PanelButton b = newButton(ClientConfig.getString(ClientConfig.getInstance().isDevicePanelSmall() ? "AccountSelectionLongListDialog.select-account-pin-short" : "AccountSelectionLongListDialog.select-account-pin"));
                b.setBounds(getBorderSpace(), currentY, buttonWidth, getButtonHeight());
                b.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        reportActivity("button: pin");
                        // Retry returns false, so an unknown or disabled code shows its message
                        // once and the keyboard is not reopened.
                        AccountSelectionWithCodeHelper h = new AccountSelectionWithCodeHelper(AccountSelectionShortListDialog.this, new AccountSelectionWithCodeHelper.AccountSelectedListener() {
                            public void accountSelected(ServerConnection.SharedAccount acct) {
                                getController().selectedSharedAccount(acct);
                            }

                            // Cancelling the keyboard does nothing, leaving this dialog up for
                            // another choice.
                            public void cancelled() {
                            }

                            public boolean retryAccountSelection() {
                                return false;
                            }

                        });
                        h.startAccountSelectionWithCode();
                    }
                });
                add(b);
                buttonCount++;
                currentY += getButtonHeight() + getSpace();
            }

            // Add the shared accounts.
            if (_accounts.size() > 0) {
                
                // If we have a default account then move that to the first position 
                if (ud.defaultSharedAccount != null) {
                    // Moves the user's default shared account to the top so it gets the first
                    // account button and is never cut off by the slot limit.
                    String defaultId = ud.defaultSharedAccount.sharedAccountId;
                    int defPos = -1;

                    // Search for the default
                    for (int i = 0; i < _accounts.size(); i++) {
                        ServerConnection.SharedAccount ac = (ServerConnection.SharedAccount) _accounts.get(i);
                        if (defaultId.equals(ac.sharedAccountId)) {
                            defPos = i;
                            break;
                        }
                    }
                    // 0 means it is already first and -1 means it was not found; both leave the
                    // order alone.
                    if (defPos > 0) {
                        ServerConnection.SharedAccount tmp = (ServerConnection.SharedAccount) _accounts.remove(defPos);
                        _accounts.add(0, tmp);
                    }
                }
                
                int currentX = getBorderSpace();

                // Continue the first column or move into the second.
                int accountNum = Math.min(_accounts.size(), getMaxButtonsToDisplay() - buttonCount);
                for (int i = 0; i < accountNum; i++) {
                    // Split the account accross the two columns
                    if (buttonCount == getMaxButtonsToDisplay() / 2) {
                        currentX += buttonWidth + getSpace();
                        currentY = (getTitleBarHeight() + getBorderSpace() / 2);
                    }

                    final ServerConnection.SharedAccount acct = (ServerConnection.SharedAccount) _accounts.get(i);
                    PanelButton b = newButton(acct.getFullAccountNameWithDisabledIndicator());
                    b.setBounds(currentX, currentY, buttonWidth, getButtonHeight());
                    b.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            reportActivity("button: account");
                            // Disabled accounts still get a button, but pressing it only shows a
                            // message and selects nothing.
                            if (!acct.enabled) {
                                MessageDialog md = new MessageDialog(AccountSelectionShortListDialog.this);
                                md.showMessage(ClientConfig.getString("AccountSelectionShortListDialog.account-disabled"), ClientConfig.getString("AccountSelectionShortListDialog.account-disabled-msg"));
                                return;
                            }
                            getController().selectedSharedAccount(acct);
                        }
                    });
                    add(b);
                    buttonCount++;
                    currentY += getButtonHeight() + getSpace();
                }
            }
        }

        // Display the dialog
        show();
        return true;
    }
}

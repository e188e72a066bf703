/*
 * Offers every account-charging option the logged-in user is allowed as a vertical column of
 * 300-pixel buttons. The options are a default shared account, a personal account, a shared
 * account chosen by code, and searching or listing shared accounts. Each button appears only when
 * the matching flag or field in the user details from ClientGlobal allows it, so the column can be
 * shorter or even empty. Choices go to the controller directly or through
 * AccountSelectionWithCodeHelper, a soft keyboard or PagedAccountListDialog.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

public class AccountSelectionLongListDialog extends BaseDialog
{
    private static final long serialVersionUID = 1L;
    
    public AccountSelectionLongListDialog(Window parent)
    {
        super(parent);
    }
    
    public boolean showAndStart()
    {
        // The layout is built at show time rather than in the constructor, so the controller state
        // and the logged-in user details are read when the dialog appears.
        layout();
        show();
        return true;
    }
    
    private void layout()
    {
        addTitleBar(ClientConfig.getString("AccountSelectionLongListDialog.select-account"));
        
        // When a release station or home screen is in use, the exit slot becomes a Back button
        // that returns to the post-login screen; otherwise the default exit button is used.
        if (getController().isReleaseStationRequired() ||
            getController().isHomeScreenRequired())
        {
            PanelButton backButton = newButton(ClientConfig.getString("back"));
            backButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    reportActivity("button: back");
                    getController().displayPostLoginScreen();
                }
            });
            addExitButton(backButton);
        }
        else
            addExitButton();
        
        addFooterBar();

        ClientGlobal global = ClientGlobal.getInstance();
        ServerConnection.UserDetails ud = global.getLoggedInUserDetails();
        int space = getSpace();
        int borderSpace = getBorderSpace();
        int buttonWidth = 300;
        int buttonHeight = getButtonHeight();
        // The first row starts only half a border below the title bar; integer division means a
        // borderSpace of 10 gives a 5-pixel gap and 11 also gives 5.
        int currentY = getTitleBarHeight() + borderSpace / 2;

        // The default shared account, when set, comes first and selects that account immediately,
        // with no code entry or lookup.
        if (ud.defaultSharedAccount != null)
        {
            final ServerConnection.SharedAccount acct = ud.defaultSharedAccount;
            // The label comes from the account's full name with its disabled marker.
            PanelButton b = newButton(acct.getFullAccountNameWithDisabledIndicator());
            b.setBounds(borderSpace, currentY, buttonWidth, buttonHeight);
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    reportActivity("button: account");
                    getController().selectedSharedAccount(acct);
                }
            });
            add(b);
            // Each added button moves currentY down by one button height plus a gap, so any option
            // that is left out closes up instead of leaving a hole.
            currentY += buttonHeight + space;
        }

        if (ud.canChargePersonal)
        {
            PanelButton b = newButton(ClientConfig.getString("AccountSelectionLongListDialog.personal-account"));
            b.setBounds(borderSpace, currentY, buttonWidth, buttonHeight);
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    reportActivity("button: personal");
                    getController().selectedPersonalAccount();
                }
            });
            add(b);
            currentY += buttonHeight + space;
        }

        if (ud.canChargeSharedWithCode)
        {
            PanelButton b = newButton(ClientConfig.getString("AccountSelectionLongListDialog.select-account-pin"));
            b.setBounds(borderSpace, currentY, buttonWidth, buttonHeight);
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    reportActivity("button: pin");
                    // On a successful code entry the account goes to the controller; cancelling
                    // does nothing, so this dialog stays on screen, and returning false from
                    // retryAccountSelection declines a retry.
                    AccountSelectionWithCodeHelper h = new AccountSelectionWithCodeHelper(AccountSelectionLongListDialog.this, new AccountSelectionWithCodeHelper.AccountSelectedListener()
                    {
                        public void accountSelected(ServerConnection.SharedAccount acct)
                        {
                            getController().selectedSharedAccount(acct);
                        }
                        
                        public void cancelled()
                        {
                        }
                        
                        public boolean retryAccountSelection()
                        {
                            return false;
                        }
                    });
                    h.startAccountSelectionWithCode();
                }
            });
            add(b);
            currentY += buttonHeight + space;
        }

        // Permission to charge shared accounts from a list adds two buttons, search and list, and
        // both open PagedAccountListDialog.
        if (ud.canChargeSharedFromList)
        {
            PanelButton b = newButton(ClientConfig.getString("AccountSelectionLongListDialog.search-accounts"));
            b.setBounds(borderSpace, currentY, buttonWidth, buttonHeight);
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    reportActivity("button: search");
                    displayAccountSearch();
                }
            });
            add(b);
            // currentY is not moved after the list button because it is the last row.
            currentY += buttonHeight + space;

            b = newButton(ClientConfig.getString("AccountSelectionLongListDialog.list-accounts"));
            b.setBounds(borderSpace, currentY, buttonWidth, buttonHeight);
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    reportActivity("button: list");
                    displayAllAccounts();
                }
            });
            add(b);
        }
    }
    
    protected void displayAllAccounts()
    {
        PagedAccountListDialog al = new PagedAccountListDialog(this);
        al.showAndStart();
    }
    
    protected void displayAccountSearch()
    {
        try
        {
            RicohUtils.displaySoftKeyboard(this,
                                ClientConfig.getString("AccountSelectionLongListDialog.account-name-search"),
                                "",
                                100,
                                false,
                                ClientConfig.getInstance().isForceQwertySoftKeyboard(),
                                new RicohUtils.SoftKeyboardResultListener()
                                {
                                    public void result(String text)
                                    {
                                        // A null result from the soft keyboard skips the search,
                                        // while any non-null text, including an empty string,
                                        // opens a filtered account list.
                                        if (text != null)
                                        {
                                            doAccountSearch(text);
                                        }
                                    }
                                });
        }
        catch (Throwable e)
        {
            // A failure to open the keyboard is treated as fatal and restarts through the
            // controller.
            getController().restartDueToError("Unable to open soft keyboard for account code entry.", e);
        }
    }
    
    private void doAccountSearch(String searchText)
    {
        PagedAccountListDialog d = new PagedAccountListDialog(this, searchText);
        d.showAndStart();
    }
}

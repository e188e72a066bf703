/*
 * Asks the user to choose between their personal account and a shared account picked by code. When
 * the user details do not allow charging to a personal account, the choice is skipped. The
 * controller's code-only selection is then started at once and showAndStart returns false without
 * showing anything. Otherwise two fixed 300-pixel buttons are laid out and the dialog returns true
 * after showing.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

public class AccountSelectionPersonalOrWithCodeDialog extends BaseDialog
{
    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = Logger.getLogger(AccountSelectionPersonalOrWithCodeDialog.class);
    
    public AccountSelectionPersonalOrWithCodeDialog(Window parent)
    {
        super(parent, false);
    }
    
    public boolean showAndStart()
    {
        final ClientGlobal global = ClientGlobal.getInstance();
        ServerConnection.UserDetails ud = global.getLoggedInUserDetails();
        
        // Only the personal permission is checked here; code entry is assumed to be the remaining
        // option and is launched straight away.
        if (!ud.canChargePersonal)
        {
            logger.debug("Can't charge to personal, go straight to code entry.");
            getController().selectAccountUsingCodeOnlySelectionOption();
            // Returning false tells the caller that the dialog itself was not shown.
            return false;
        }
        
        layout();
        show();
        
        return true;
    }
    
    private void layout()
    {
        logger.debug("Selecting between personal account and select account with code");

        addTitleBar(ClientConfig.getString("AccountSelectionPersonalOrWithCodeDialog.select-account"));
        
        // The same rule as the long account list: a Back button to the post-login screen when a
        // release station or home screen is in use, otherwise the default exit button.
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

        // The personal button starts one border space below the title bar, and the code button one
        // button height and one space below that.
        int currentY = getTitleBarHeight() + getBorderSpace();
        
        PanelButton personalBtn = newButton(ClientConfig.getString("AccountSelectionLongListDialog.personal-account"));
        personalBtn.setBounds(getBorderSpace(), currentY, 300, getButtonHeight());
        personalBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                reportActivity("button: personal");
                Controller.getInstance().selectedPersonalAccount();
            }
        });
        currentY += getButtonHeight() + getSpace();
        add(personalBtn);
        
        PanelButton codeBtn = newButton(ClientConfig.getString("AccountSelectionLongListDialog.select-account-pin"));
        codeBtn.setBounds(getBorderSpace(), currentY, 300, getButtonHeight());
        codeBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                reportActivity("button: pin");
                // A shared account entered by code is passed to the controller; a cancel leaves
                // this dialog showing, and retryAccountSelection returning false declines a retry.
                AccountSelectionWithCodeHelper h = new AccountSelectionWithCodeHelper(AccountSelectionPersonalOrWithCodeDialog.this, new AccountSelectionWithCodeHelper.AccountSelectedListener()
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
        add(codeBtn);
    }
}

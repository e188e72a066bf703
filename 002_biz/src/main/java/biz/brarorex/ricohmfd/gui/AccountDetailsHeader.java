/*
 * Adds an optional header row under a window's title bar that shows the selected account name on
 * the left and its balance on the right. The header appears only when the configuration enables
 * both account confirmation and the scanner device function. getBelowHeaderY() tells callers where
 * their content may start, whether or not the header is shown. The balance label is built first
 * because the name label's width is measured back from the balance label's left edge.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;

import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;

public class AccountDetailsHeader
{
    public static void displayIfRequired(Window window, ServerConnection.DeviceTransactionDetails txnDetails)
    {
        if (isRequired())
        {
            int y = getY();
            
            Label balance = createAccountBalanceLabel(y, window, txnDetails);
            // The name fills the space from the left border to one space gap before the balance
            // label, so a wider balance leaves fewer characters for the account name.
            int accountNameWidth = balance.getX() - BaseDialog.getSpace() - BaseDialog.getBorderSpace();
            Label accountName = createAccountNameLabel(y, accountNameWidth);
            
            window.add(balance);
            window.add(accountName);
        }
    }

    public static int getBelowHeaderY()
    {
        // With title bar height T and space S, the header sits at T + S and content starts at T +
        // S + 22; without the header, content starts directly at T.
        if (isRequired())
            return getY() + getHeight();
        
        return BaseDialog.getTitleBarHeight();
    }

    public static boolean isRequired()
    {
        ClientConfig clientConfig = ClientConfig.getInstance();
        return clientConfig.isShowAccountConfirmation() &&
               clientConfig.isDeviceFunctionScanner();
    }

    private static int getHeight()
    {
        return 22;
    }

    private static int getY()
    {
        return BaseDialog.getTitleBarHeight() + BaseDialog.getSpace();
    }
    
    private static Label createAccountNameLabel(int y, int width)
    {
        String accountName = getAccountName(width);
        
        Label nameLabel = BaseDialog.newLabel(accountName);
        nameLabel.setBounds(BaseDialog.getBorderSpace(), y, width, getHeight());
        
        return nameLabel;
    }

    private static String getAccountName(int labelWidth)
    {
        String accountName = ClientConfig.getString("EnableMFPDialog.account") +
                             " " +
                             ClientGlobal.getInstance().getSelectedAccountDescription();
        // The pixel width is converted to a character count, and the name is abbreviated to fit
        // that count.
        int labelCharWidth = BaseDialog.calcWidthInChars(labelWidth);
        
        accountName = BaseDialog.abbreviate(accountName, labelCharWidth, true);
        return accountName;
    }

    private static Label createAccountBalanceLabel(int y, Window window,
                                                   ServerConnection.DeviceTransactionDetails txnDetails)
    {
        String balance = ClientConfig.getString("EnableMFPDialog.balance")+
        				" "+
        				getBalance(txnDetails);

        int labelWidth = calculateBalanceLabelWidth(balance);
        // Right-aligns the balance: the label ends exactly at the window width minus the border
        // space.
        int x = window.getWidth() - BaseDialog.getBorderSpace() - labelWidth;

        Label balanceLabel = BaseDialog.newLabel(abbreviateIfRequired(balance, labelWidth));
        balanceLabel.setBounds(x, y, labelWidth, getHeight());

        return balanceLabel;
    }

    private static String abbreviateIfRequired(String text, int labelWidth)
    {
        int charWidth = BaseDialog.calcWidthInChars(labelWidth);
        return BaseDialog.abbreviate(text, charWidth, true);
    }

    private static int calculateBalanceLabelWidth(String balance)
    {
        int maxWidth = 200;
        // The width fits the text's display width but is capped at 200 pixels; longer text is then
        // abbreviated to fit the capped width.
        return Math.min(maxWidth, BaseDialog.calcWidthInPixels(BaseDialog.getDisplayWidth(balance)));
    }

    private static String getBalance(ServerConnection.DeviceTransactionDetails txnDetails)
    {
        // A negative available credit is shown as the localized "unrestricted" text in parentheses
        // instead of a number; zero or any positive value shows the formatted balance.
        return txnDetails.availableCredit < 0 ?
                "("+ClientConfig.getString("EnableMFPDialog.unrestricted")+")" :
                ClientConfig.getInstance().formatBalance(txnDetails.balance);
    }
}

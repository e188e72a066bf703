/*
 * Resolves which account a pressed row stands for and tries to start a transaction on it through
 * the device session. It then shows the outcome through a new `ConfirmAccount` with the shared
 * labels and message panel. The outcome can be a disabled-account notice, a pending-jobs notice,
 * an insufficient-credit notice, or the account name with its balance and a sign-out reminder.
 * Connection and IO failures show short fixed messages; any other throwable is only logged.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.hp.util.BooleanReference;
import biz.brarorex.hp.util.Reference;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.IButtonListener;
import hp.laserjet.cgui.LabelNode;

import java.io.IOException;

class PagingListAccountListener implements IButtonListener
{
    private final PagingListAccountButton button;
    private final MessagePanel messagePanel;
    private final LabelNode message2Display;
    private final LabelNode balanceDisplay;
    private final LabelNode balanceLabel;
    private final LabelNode accountDisplay;
    private final LabelNode accountLabel;
    private final LabelNode message1Display;
    private final Reference mainFrameRef;

    PagingListAccountListener( PagingListAccountButton button, MessagePanel messagePanel, LabelNode message2Display, LabelNode balanceDisplay, LabelNode balanceLabel, LabelNode accountDisplay, LabelNode accountLabel, LabelNode message1Display, Reference mainFrameRef )
    {
        this.button = button;
        this.messagePanel = messagePanel;
        this.message2Display = message2Display;
        this.balanceDisplay = balanceDisplay;
        this.balanceLabel = balanceLabel;
        this.accountDisplay = accountDisplay;
        this.accountLabel = accountLabel;
        this.message1Display = message1Display;
        this.mainFrameRef = mainFrameRef;
    }

    public void onPress( ButtonNode source )
    {
        try
        {
            ServerConnection.SharedAccount selected = null;

            // Only when personal charging is allowed and the search row is hidden does the first
            // row of the list stand for the user's own account.
            if( button.pagingList.profile.userDetails.canChargePersonal && !button.showSearch )
            {
                // With that personal row, later rows use list index page·pageSize + index − 1. For
                // example, pageSize 5, page 1, index 2 gives element 6. Without it, the −1 is
                // dropped.
                if( button.pagingList._page == 0 && button.index == 0 )
                {
                    //  Special behaviour for pressing first button with paging list // we charge directly to the user account.
                    selected = null;
                }
                else
                {
                    //  Other than the first instance of the charge to personal account button, adjust the indexing.
                    selected = (ServerConnection.SharedAccount) button.pagingList._accounts.get( button.pagingList._page * button.pagingList._pageSize + button.index - 1 );
                }
            }
            else
            {
                //  Regular string list charge account behaviour.
                selected = (ServerConnection.SharedAccount) button.pagingList._accounts.get( button.pagingList._page * button.pagingList._pageSize + button.index );
            }

            // A disabled shared account gets a message and no transaction. A null selection means
            // personal and skips this check.
            if( selected != null && !selected.enabled )
            {
                new ConfirmAccount( button.pagingList.profile, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display,
                    messagePanel).run( Message.getString( getClass() , button.pagingList.locale, "AccountSelectionProfile.accountDisabled" , null ) , null , null , null );
            }
            else
            {
                // `startTxn` sets this flag to tell why it returned null: pending jobs versus lack
                // of credit.
                final BooleanReference restrictedRef = new BooleanReference();
                final DeviceSession.TxnWrapper txn;
                final String accountDisplayName;

                // The personal path passes no account and shows the user name. The shared path
                // passes the account and shows its full name.
                if( selected == null )
                {
                    //  Charge to personal account.
                    txn = button.pagingList.deviceSession.startTxn( true , null , restrictedRef );
                    accountDisplayName = button.pagingList.profile.userDetails.userName;
                }
                else
                {
                    //  Charge to shared account.
                    txn = button.pagingList.deviceSession.startTxn( false , selected , restrictedRef );
                    accountDisplayName = selected.getFullAccountName();
                }

                // A null transaction means charging was refused, and the flag picks which message
                // to show.
                if( txn == null )
                {
                    if( restrictedRef.value )
                    {
                        //  Jobs are pending.
                        new ConfirmAccount( button.pagingList.profile, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel ).run( Message.getString(
                            getClass() , button.pagingList.locale, "AccountSelectionProfile.jobsPending" , null ) , null , null , null );
                    }
                    else
                    {
                        //  Insufficient credit.
                        AccountSelectionProfile.logger.debug( "insufficient credit" );
                        new ConfirmAccount( button.pagingList.profile, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel ).run(
                        Message.getString( getClass() , button.pagingList.locale, "AccountSelectionProfile.insufficientCredit" , null ) , null , null , null );
                    }
                }
                else
                {
                    // On success there is no top message. The second argument is the account name,
                    // and the third is either the localized unrestricted text or the balance
                    // formatted by the session's balance format.
                    new ConfirmAccount( button.pagingList.profile, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel ).run(
                        null ,
                        accountDisplayName ,
                        txn.isUnrestricted() ? Message.getString( getClass() , button.pagingList.locale, "AccountSelectionProfile.unrestricted" , null ) : button.pagingList.deviceSession.getBalanceFormat().format( txn.getBalance()
                            ) ,
                        Message.getString( getClass() , button.pagingList.locale, "AccountSelectionProfile.signOutReminder" , null )
                        );
                }
            }
        }
        catch ( ServerConnection.ConnectionException ex )
        {
            // Network failures are logged with the stack trace and then shown with fixed English
            // text rather than a localized string.
            AccountSelectionProfile.logger.error( ex , ex );
            new ConfirmAccount( button.pagingList.profile, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel ).run( "Network error." , null ,
                null ,
                null );
        }
        catch ( IOException ex )
        {
            AccountSelectionProfile.logger.error( ex , ex );
            new ConfirmAccount( button.pagingList.profile, mainFrameRef, message1Display, accountLabel, accountDisplay, balanceLabel, balanceDisplay, message2Display, messagePanel ).run( "IO error." , null , null , null );
        }
        catch ( Throwable ex )
        {
            // Anything else is logged only, and no panel is shown for it.
            AccountSelectionProfile.logger.error( ex , ex );
        }
    }
}

/*
 * Handles the OK press by cancelling any pending timeout and then calling `returnToHomeScreen` on
 * the button.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.IButtonListener;

class MessagePanelOkListener implements IButtonListener
{
    private final MessagePanelOkButton okButton;

    MessagePanelOkListener( MessagePanelOkButton b )
    {
        okButton = b;
    }

    public void onPress( ButtonNode source )
    {
        // This uses the same monitor as `startTimeout` and the timeout task, so the timer cannot
        // fire a second return once OK wins.
        synchronized( okButton.messagePanel )
        {
            if( okButton.messagePanel._timeoutThread != null )
            {
                okButton.messagePanel._timeoutThread.interrupt();
                okButton.messagePanel._timeoutThread = null;
            }

            okButton.returnToHomeScreen();
        }
    }
}

/*
 * Shows a result panel with a bordered message area and an OK button, and returns to the home
 * screen either when OK is pressed or after a timeout. The panel owns `_timeoutThread`, which
 * `startTimeout`, the OK listener and the timeout task all read or clear while holding the panel's
 * monitor. The border builds the labels from the display nodes stored here, and the OK button
 * takes its locale and size from this panel.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.PanelNode;

import java.util.Locale;

class MessagePanel extends PanelNode
{
    private final AccountSelectionProfile profile;

    final int displayWidth;
    final int displayHeight;
    final LabelNode message1Display;
    final LabelNode accountLabel;
    final LabelNode accountDisplay;
    final LabelNode balanceLabel;
    final LabelNode balanceDisplay;
    final LabelNode message2Display;
    final Locale locale;

    /**
     * The pending timeout thread, or null. Only touch it while synchronized on this panel, so a
     * press and a timeout cannot both act.
     */
    Thread _timeoutThread;

    MessagePanel( AccountSelectionProfile profile , int displayWidth , int displayHeight , LabelNode message1Display , LabelNode accountLabel , LabelNode accountDisplay ,
        LabelNode balanceLabel , LabelNode balanceDisplay , LabelNode message2Display , Locale locale)
    {
        super( "" , 0 ,1);
        this.profile = profile;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.message1Display = message1Display;
        this.accountLabel = accountLabel;
        this.accountDisplay = accountDisplay;
        this.balanceLabel = balanceLabel;
        this.balanceDisplay = balanceDisplay;
        this.message2Display = message2Display;
        this.locale = locale;
        addChild( new MessagePanelBorder( this , "" , 0,profile ));
        addChild( new MessagePanelOkButton( this , "" , 0,profile ));
    }

    /**
     * Interrupts any earlier timeout before starting a new one, so calling this twice leaves one
     * live timer.
     */
    synchronized void startTimeout()
    {
        if( _timeoutThread != null )
        {
            _timeoutThread.interrupt();
            _timeoutThread = null;
        }

        _timeoutThread = new Thread( new MessagePanelTimeoutTask( this ) );
        _timeoutThread.start();
    }

}

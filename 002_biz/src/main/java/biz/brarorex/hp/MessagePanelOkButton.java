/*
 * Builds the panel's OK button with a localized title and the shared button images, and wires it
 * to the listener that dismisses the panel.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.Placement;

class MessagePanelOkButton extends ButtonNode
{
    private final AccountSelectionProfile profile;
    final MessagePanel messagePanel;

    MessagePanelOkButton( MessagePanel m , String name , int location , AccountSelectionProfile p )
    {
        super( name , location );
        messagePanel = m;
        profile = p;
        setTitle( Message.getString( getClass() , messagePanel.locale , "AccountSelectionProfile.ok" , null ) , Placement.Centered , 0 , 0 , AccountSelectionProfile.BUTTON_FONT );
        // Anchored from the bottom-right corner: a 480×272 display puts it at (327, 177), just
        // below the border, whose bottom edge sits at height minus 101.
        setPosition( messagePanel.displayWidth - 153 , messagePanel.displayHeight - 95 );
        setImages( AccountSelectionProfile.BUTTON_UP_IMAGE , AccountSelectionProfile.BUTTON_DOWN_IMAGE );
        addButtonListener( new MessagePanelOkListener( this ) );
    }
}

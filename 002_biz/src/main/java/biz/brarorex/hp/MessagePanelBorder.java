/*
 * Draws the white, solid-edged box that holds the message labels, sized from the parent panel's
 * display dimensions.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.BorderType;
import hp.laserjet.cgui.Color;

class MessagePanelBorder extends BorderNode
{
    private final AccountSelectionProfile profile;
    final MessagePanel messagePanel;

    MessagePanelBorder( MessagePanel m , String name , int location,AccountSelectionProfile p )
    {
        super( name , location );
        messagePanel = m;
        profile = p;
        setBorderType( BorderType.Solid );
        setBorderColor( Color.White );
        setFillColor( Color.White );
        setEdgeThickness( 4 );
        setPosition( 6 , 6 );
        // Position 6 plus width minus 12 leaves a 6 px margin on both sides. For example, a width
        // of 480 gives 468. Subtracting 107 leaves room below for the OK button.
        setSize( messagePanel.displayWidth - 12 , messagePanel.displayHeight - 107 );
        setVolatile( true );
        addChild( new MessagePanelLabels( this , "" , 0 ,1 ));
    }
}

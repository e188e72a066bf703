/*
 * Builds a blank, right-aligned label at (5, 95) that spans the display width minus 30 pixels, so
 * a 640-pixel display gives a 610-pixel label.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

class DisplayLabel extends LabelNode {

	private final AccountSelectionProfile profile;
	private final int displayWidth;

	DisplayLabel (AccountSelectionProfile profile, String name, int id, int displayWidth) {
		super(name, id);
		this.profile = profile;
		this.displayWidth = displayWidth;
		
		setTitle ("", Placement.Right, 0, 0, 
				AccountSelectionProfile.BUTTON_FONT);
		
		setSize(displayWidth - 30, 30);
		setPosition(5, 95);
		setVolatile (true);
	}
}

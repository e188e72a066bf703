/*
 * Builds the localized enter-code prompt, followed by a colon and a space, as a 200x35 label at
 * (5, 13), left of the code box at x=205.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

class EnterCodeLabel extends LabelNode {
	private final CodeEntryPanel parent;

	EnterCodeLabel (CodeEntryPanel parent, String name, int id) {
		super(name, id);
		this.parent = parent;
		
		setTitle (Message.getString(this.getClass(), parent.locale, 
				"AccountSelectionProfile.enterCode", null) + ": ", Placement.Left, 0, 0, AccountSelectionProfile.BUTTON_FONT);
		setPosition(5, 13);
		setSize(200, 35);
	}
}

/*
 * Builds a blank, left-aligned label in the profile's button font, sized 350x30 at (175, 35), to
 * hold an account name.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

class AccountNameLabel extends LabelNode {

	private final AccountSelectionProfile profile;

	AccountNameLabel (AccountSelectionProfile profile, String name, int id) {
		super(name, id);
		this.profile = profile;
		
		setTitle ("", Placement.Left, 0, 0, AccountSelectionProfile.BUTTON_FONT);
		setSize(350, 30);
		setPosition(175, 35);
		setVolatile (true);
	}
}

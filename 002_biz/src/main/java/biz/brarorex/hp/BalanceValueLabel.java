/*
 * Builds the blank, left-aligned value field for the balance row, 350x30 at (175, 65), level with
 * the balance caption.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

class BalanceValueLabel extends LabelNode {

	private final AccountSelectionProfile profile;

	BalanceValueLabel (AccountSelectionProfile profile, String name, int id) {
		super(name, id);
		this.profile = profile;
		
		setTitle ("", Placement.Left, 0, 0, AccountSelectionProfile.BUTTON_FONT);
		setSize(350, 30);
		setPosition(175, 65);
		setVolatile (true);
	}
}

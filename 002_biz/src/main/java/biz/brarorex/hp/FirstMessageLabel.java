/*
 * Left-aligned label for the first message line, sized from the display width; its title is set
 * later by ConfirmAccount.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

class FirstMessageLabel extends LabelNode {
	private final int displayWidth;
	private final AccountSelectionProfile owner;

	FirstMessageLabel(AccountSelectionProfile owner, String name, int id, int displayWidth) {
		super(name, id);
		this.owner = owner;
		this.displayWidth = displayWidth;

		 {
			setTitle("", Placement.Left, 0, 0, AccountSelectionProfile.BUTTON_FONT);
			// Width is the display width less 250: 550 by 30 on an 800-wide display, 390 by 30 on
			// 640.
			setSize(this.displayWidth - 250, 30);
			setPosition(10, 25);
			setVolatile(true);
		}

	}

}

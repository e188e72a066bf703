/*
 * Builds the fixed caption for the balance row: the localized balance text followed by a colon. It
 * is left-aligned in a 150x30 box at (20, 65), beside the value label at x=175.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

import java.util.Locale;

class BalanceLabel extends LabelNode {

	private final AccountSelectionProfile profile;
	private final Locale locale;

	BalanceLabel (AccountSelectionProfile profile, String name, int id, Locale locale) {
		super(name, id);
		this.profile = profile;
		this.locale = locale;
		
		setTitle (Message.getString(this.getClass(), locale, "AccountSelectionProfile.balance", null) + ":", 
				Placement.Left, 0, 0, AccountSelectionProfile.BUTTON_FONT);
		setSize(150, 30);
		setPosition(20, 65);
		setVolatile (true);
	}
}

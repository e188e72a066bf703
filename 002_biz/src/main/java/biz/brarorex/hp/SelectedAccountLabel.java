/*
 * Builds the fixed caption for the selected-account row: the localized selected-account text plus
 * a colon. It is left-aligned in a 150x30 box at (20, 35), level with the account-name label at
 * x=175.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;

import java.util.Locale;

class SelectedAccountLabel extends LabelNode {

	private final AccountSelectionProfile profile;
	private final Locale locale;

	SelectedAccountLabel (AccountSelectionProfile profile, String name, int id, Locale locale) {
		super(name, id);
		this.profile = profile;
		this.locale = locale;
		
		setTitle (Message.getString(this.getClass(), locale, "AccountSelectionProfile.selectedAccount", null) + ":", 
				Placement.Left, 0, 0, AccountSelectionProfile.BUTTON_FONT);
		setSize(150, 30);
		setPosition(20, 35);
		setVolatile (true);
	}
}

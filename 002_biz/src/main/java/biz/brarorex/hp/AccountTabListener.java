/*
 * Forwards a tab's button press to the tab's onPress callback and does nothing when no callback is
 * set. The callback is read at press time, so it can be assigned after construction.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.IButtonListener;

class AccountTabListener implements IButtonListener {

	private final AccountSelectionProfile profile;
	private final AccountTab tab;

	AccountTabListener (AccountTab tab, AccountSelectionProfile profile) {
		this.tab = tab;
		this.profile = profile;
	}
	
	/* (non-Javadoc)
	 * @see hp.laserjet.cgui.IButtonListener#onPress(hp.laserjet.cgui.ButtonNode)
	 */
	public void onPress(ButtonNode btn) {
		if (tab.onPress != null) {
			tab.onPress.run();
		}
	}
}

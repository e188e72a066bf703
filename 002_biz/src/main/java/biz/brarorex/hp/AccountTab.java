/*
 * Defines a tab button whose press runs the Runnable stored in onPress, through an
 * AccountTabListener. Tabs are placed side by side by index. Selection swaps between down and up
 * images loaded from the shared library directory, and a small variant uses narrower spacing and
 * its own images.
 */
package biz.brarorex.hp;

import com.hp.chai.soe.SOE;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.Image;
import hp.laserjet.cgui.Placement;

class AccountTab extends ButtonNode {
	
	/**
	 * Null until something assigns it; a press is ignored while it is null.
	 */
	Runnable onPress;
	private final boolean small;
	private final AccountSelectionProfile profile;

	AccountTab (AccountSelectionProfile profile, int xCount, String title, boolean small) {
		super ("", 0);
		this.profile = profile;
		this.small = small;
		
		setVolatile (true);
		setTitle (title, Placement.Centered, 0, 0, AccountSelectionProfile.BUTTON_FONT);
		
		addButtonListener(new AccountTabListener(this, profile));
	}
	
	void setXPosition (int xCount) {
		// Spacing is 160 pixels when small and 200 otherwise, plus a 6-pixel margin, so index 2
		// lands at x=326 small or x=406 normal.
		setPosition (xCount * (small ? 160 : 200) + 6, 5);
		setDirtyTrue();
	}

	void setSelected (boolean b) {
		if (b) {
			setImages (new Image (SOE.getShlibDir() + (small ? "tab_sml_down.gif" : "tab_down.gif")), 
				new Image (SOE.getShlibDir() + (small ? "tab_sml_down.gif" : "tab_down.gif")));
		} else {
			setImages (new Image (SOE.getShlibDir() + (small ? "tab_sml_up.gif" : "tab_up.gif")), 
					new Image (SOE.getShlibDir() + (small ? "tab_sml_up.gif" : "tab_up.gif")));
		}
		setDirtyTrue();
	}
}

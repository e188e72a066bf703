/*
 * Cancel button of the main panel, titled in the panel's locale and positioned from its display
 * size.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.Placement;

class CancelButton extends ButtonNode {
	private final MainPanel panel;

	CancelButton(MainPanel panel, String name, int id) {
		super(name, id);
		this.panel = panel;
		setTitle(Message.getString(getClass(), this.panel.locale, "AccountSelectionProfile.cancel", null), Placement.Centered, 0, 0, AccountSelectionProfile.BUTTON_FONT);
		// Offset from the bottom-right corner: on an 800x300 display it sits at (642, 203), on
		// 640x240 at (482, 143).
		setPosition(this.panel.displayWidth - 158, this.panel.displayHeight - 97);
		setImages(AccountSelectionProfile.BUTTON_UP_IMAGE, AccountSelectionProfile.BUTTON_DOWN_IMAGE);
		addButtonListener(new CancelButtonListener(this));
	}

}

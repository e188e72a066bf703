/*
 * Pressing the cancel button returns the device to its home screen.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.IButtonListener;

class CancelButtonListener implements IButtonListener {
	private final CancelButton button;

	CancelButtonListener(CancelButton button) {
		this.button = button ;
	}

	public void onPress(ButtonNode source) {
		button.returnToHomeScreen();
	}

}

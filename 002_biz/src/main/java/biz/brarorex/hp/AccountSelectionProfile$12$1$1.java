package biz.brarorex.hp;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.IButtonListener;

/**
 * Hands a Cancel press to the button's returnToHomeScreen.
 */
class AccountSelectionProfile$12$1$1 implements IButtonListener {
	private final AccountSelectionProfile$12$1 button;

	AccountSelectionProfile$12$1$1(AccountSelectionProfile$12$1 button) {
		this.button = button ;
	}

	public void onPress(ButtonNode source) {
		button.returnToHomeScreen();
	}

}

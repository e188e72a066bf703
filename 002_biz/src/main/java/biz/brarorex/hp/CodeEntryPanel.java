package biz.brarorex.hp;

import biz.brarorex.hp.util.Reference;

import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.PanelNode;
import hp.laserjet.cgui.TextBoxNode;

import java.util.Locale;

/**
 * The "by code" tab: a caption, a box to type a shared account code and an OK button that looks
 * the code up and charges the account (see OkButtonListener).
 */
class CodeEntryPanel extends PanelNode {

	final AccountSelectionProfile profile;
	final Locale locale;
	final DeviceSession deviceSession;
	final TextBoxNode codeBox;

	CodeEntryPanel(AccountSelectionProfile profile, String name, int id, int mode, Locale locale,
			DeviceSession deviceSession, MessagePanel messagePanel, LabelNode message2Display,
			LabelNode balanceDisplay, LabelNode balanceLabel, LabelNode accountDisplay,
			LabelNode accountLabel, LabelNode message1Display, Reference mainFrameRef) {
		super(name, id, mode);
		this.profile = profile;
		this.locale = locale;
		this.deviceSession = deviceSession;
		setVolatile(true);

		addChild(new EnterCodeLabel(this, "", 0));
		codeBox = new CodeTextBox(this, "", 0);
		addChild(codeBox);
		addChild(new OkButton(this, "", 0, codeBox, messagePanel, message2Display, balanceDisplay,
				balanceLabel, accountDisplay, accountLabel, message1Display, mainFrameRef));
	}
}

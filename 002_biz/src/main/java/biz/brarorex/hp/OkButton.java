/*
 * Builds the OK button of the code entry panel, placed at (410, 5) just right of the code box. It
 * is titled with the localized ok text and drawn with the profile's shared up and down images. The
 * code box and parent panel stay package-visible because the lookup and the press handler read the
 * typed code, session, profile and locale through them. The result widgets and the main-frame
 * reference pass straight to an OkButtonListener, which does all the work on a press.
 */
package biz.brarorex.hp;

import biz.brarorex.hp.util.Reference;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.LabelNode;
import hp.laserjet.cgui.Placement;
import hp.laserjet.cgui.TextBoxNode;

class OkButton extends ButtonNode {
	
	final TextBoxNode codeBox;
	private final MessagePanel messagePanel;
	private final LabelNode message2Display;
	private final LabelNode balanceDisplay; 
	private final LabelNode balanceLabel;
	private final LabelNode accountDisplay;
	private final LabelNode accountLabel;
	private final LabelNode message1Display;
	private final Reference mainFrameRef;
	final CodeEntryPanel parent;

	OkButton(CodeEntryPanel parent, String name, int id, TextBoxNode codeBox, 
			MessagePanel messagePanel, LabelNode message2Display, LabelNode balanceDisplay, 
			LabelNode balanceLabel, LabelNode accountDisplay, LabelNode accountLabel, 
			LabelNode message1Display, Reference mainFrameRef) {
		super(name, id);
		this.parent = parent;
		this.codeBox = codeBox;
		this.messagePanel = messagePanel;
		this.message2Display = message2Display;
		this.balanceDisplay = balanceDisplay;
		this.balanceLabel = balanceLabel;
		this.accountDisplay = accountDisplay;
		this.accountLabel = accountLabel;
		this.message1Display = message1Display;
		this.mainFrameRef = mainFrameRef;
		
		// parent is assigned above because the title lookup reads parent.locale.
		setTitle(Message.getString(this.getClass(), this.parent.locale, "AccountSelectionProfile.ok", null), 
				Placement.Centered, 0, 0, AccountSelectionProfile.BUTTON_FONT);
		setPosition (410, 5);
		setImages(AccountSelectionProfile.BUTTON_UP_IMAGE, AccountSelectionProfile.BUTTON_DOWN_IMAGE);
		
		addButtonListener (new OkButtonListener(this, messagePanel, message2Display, 
				balanceDisplay, balanceLabel, accountDisplay, accountLabel, message1Display, mainFrameRef));
	}
}

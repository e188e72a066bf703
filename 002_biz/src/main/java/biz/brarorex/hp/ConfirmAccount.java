/*
 * Replaces everything in the main frame with the message panel after filling its six labels, then
 * starts the panel's timeout. The frame is reached through the shared Reference because callers
 * are built before the frame exists.
 */
package biz.brarorex.hp;

import biz.brarorex.hp.util.Reference;

import hp.laserjet.cgui.BaseNode;
import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.LabelNode;

import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;

class ConfirmAccount {
	private final Reference mainFrameRef;
	private final LabelNode message1Display;
	private final LabelNode accountLabel;
	private final LabelNode accountDisplay;
	private final LabelNode balanceLabel;
	private final LabelNode balanceDisplay;
	private final LabelNode message2Display;
	private final MessagePanel messagePanel;
	private final AccountSelectionProfile owner;

	ConfirmAccount(AccountSelectionProfile owner, Reference mainFrameRef, LabelNode message1Display, LabelNode accountLabel, LabelNode accountDisplay, LabelNode balanceLabel, LabelNode balanceDisplay, LabelNode message2Display, MessagePanel messagePanel) {
		this.owner = owner;
		this.mainFrameRef = mainFrameRef;
		this.message1Display = message1Display;
		this.accountLabel = accountLabel;
		this.accountDisplay = accountDisplay;
		this.balanceLabel = balanceLabel;
		this.balanceDisplay = balanceDisplay;
		this.message2Display = message2Display;
		this.messagePanel = messagePanel;
	}

	/**
	 * Any argument may be null: trimToEmpty turns it into an empty title, and a blank account or
	 * credit also hides its caption label. For example run(error, null, null, null) shows only the
	 * first message with no account or balance captions.
	 */
	void run(String message1, String account, String credit, String message2) {
		// Removes the tab panel or an earlier message so the message panel is the frame's only
		// child.
		for (Enumeration children = ((BorderNode) mainFrameRef.value).getChildrenEnum(); children.hasMoreElements(); ) {
			((BorderNode) mainFrameRef.value).removeChild((BaseNode) children.nextElement());
		}

		message1Display.setTitle(StringUtils.trimToEmpty(message1));
		message1Display.setDirty(true);
		// Captions follow their values, so a blank value never leaves a caption with nothing after
		// it.
		accountLabel.setVisible(StringUtils.isNotBlank(account));
		accountLabel.setDirty(true);
		accountDisplay.setTitle(StringUtils.trimToEmpty(account));
		accountDisplay.setDirty(true);
		balanceLabel.setVisible(StringUtils.isNotBlank(credit));
		balanceLabel.setDirty(true);
		balanceDisplay.setTitle(StringUtils.trimToEmpty(credit));
		balanceDisplay.setDirty(true);
		message2Display.setTitle(StringUtils.trimToEmpty(message2));
		message2Display.setDirty(true);
		((BorderNode) mainFrameRef.value).addChild(messagePanel);
		((BorderNode) mainFrameRef.value).setDirty(true);
		((BorderNode) mainFrameRef.value).invalidate();
		// The timeout is started only after the panel is attached and the frame invalidated.
		messagePanel.startTimeout();
	}

}

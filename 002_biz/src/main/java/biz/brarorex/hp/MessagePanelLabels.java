/*
 * Panel that adds the six labels held by the outer border's message panel, in the order first
 * message, account caption, account name, balance caption, balance value, second message.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.PanelNode;

class MessagePanelLabels extends PanelNode {
	private final MessagePanelBorder outer;

	MessagePanelLabels(MessagePanelBorder outer, String name, int id, int mode) {
		super(name, id, mode);
		this.outer = outer;

		 {
			addChild(this.outer.messagePanel.message1Display);
			addChild(this.outer.messagePanel.accountLabel);
			addChild(this.outer.messagePanel.accountDisplay);
			addChild(this.outer.messagePanel.balanceLabel);
			addChild(this.outer.messagePanel.balanceDisplay);
			addChild(this.outer.messagePanel.message2Display);
		}
		;
	}

}

/*
 * Top-level panel of the window whose only child is the main frame, the node whose contents are
 * swapped on each window entry.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.PanelNode;

class RootPanel extends PanelNode {
	private final BorderNode mainFrame;
	private final AccountSelectionProfile owner;

	RootPanel(AccountSelectionProfile owner, String name, int id, int mode, BorderNode mainFrame) {
		super(name, id, mode);
		this.owner = owner;
		this.mainFrame = mainFrame;
		addChild(this.mainFrame);
	}
}

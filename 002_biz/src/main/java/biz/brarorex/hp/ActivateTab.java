/*
 * Makes one tab the active one by selecting it and adding its panel to the shared content frame,
 * while deselecting every other tab and removing its panel.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.PanelNode;

class ActivateTab {
	private final AccountTab[] tabs;
	private final BorderNode panelFrame;
	private final PanelNode[] panels;
	private final AccountSelectionProfile owner;

	ActivateTab(AccountSelectionProfile owner, AccountTab[] tabs, BorderNode panelFrame, PanelNode[] panels) {
		this.owner = owner;
		this.tabs = tabs;
		this.panelFrame = panelFrame;
		this.panels = panels;
	}

	/**
	 * An index outside 0..length-1, such as -1, deselects every tab and removes every panel; the
	 * frame is then marked dirty and the window invalidated to redraw it.
	 */
	void run(int pressed) {
		for (int i = 0; i < tabs.length; ++i) {
			if (i == pressed) {
				tabs[i].setSelected(true);
				panelFrame.addChild(panels[i]);
			} else {
				tabs[i].setSelected(false);
				panelFrame.removeChild(panels[i]);
			}
		}

		panelFrame.setDirty(true);
		owner.invalidate();
	}

}

/*
 * Panel holding the tab content frame and the cancel button; its locale and display size are read
 * by the button.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.PanelNode;

import java.util.Locale;

class MainPanel extends PanelNode {
	private final BorderNode panelFrame;
	/**
	 * Package-visible so CancelButton can read locale, width and height for its title and
	 * position.
	 */
	final Locale locale;
	final int displayWidth;
	final int displayHeight;
	private final AccountSelectionProfile owner;

	MainPanel(
			AccountSelectionProfile owner,
			String name,
			int id,
			int mode,
			BorderNode panelFrame,
			Locale locale,
			int displayWidth,
			int displayHeight
			) {
		super(name, id, mode);
		this.owner = owner;
		this.panelFrame = panelFrame;
		this.locale = locale;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		// The content frame is added before the cancel button, which the button reads this panel's
		// fields in its own constructor for.
		addChild(this.panelFrame);
		addChild(new CancelButton(this, "", 0));
	}

}

package biz.brarorex.hp;

import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.BorderType;
import hp.laserjet.cgui.Color;

/**
 * Frame below the tabs that holds the panel of the active tab (see ActivateTab). It starts under
 * the tab row and fills the main frame less a 6 px margin, e.g. 788x205 on an 800x300 display.
 */
class TabContentFrame extends BorderNode {
	private final int displayWidth;
	private final int displayHeight;
	private final AccountSelectionProfile owner;

	TabContentFrame(AccountSelectionProfile owner, String name, int id, int displayWidth, int displayHeight) {
		super(name, id);
		this.owner = owner;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		setBorderType(BorderType.Solid);
		setBorderColor(Color.White);
		setFillColor(Color.White);
		setEdgeThickness(2);
		setPosition(6, 45);
		setSize(this.displayWidth - 12, this.displayHeight - 95);
		setVolatile(true);
	}
}

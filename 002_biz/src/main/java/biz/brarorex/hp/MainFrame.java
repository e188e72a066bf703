/*
 * Solid, edgeless frame at the top left of the window that holds either the tabbed main panel or
 * the message panel.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.BorderNode;
import hp.laserjet.cgui.BorderType;
import hp.laserjet.cgui.Color;

class MainFrame extends BorderNode {
	private final int displayWidth;
	private final int displayHeight;
	private final AccountSelectionProfile owner;

	MainFrame(AccountSelectionProfile owner, String name, int id, int displayWidth, int displayHeight) {
		super(name, id);
		this.owner = owner;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;

		 {
			setBorderType(BorderType.Solid);
			// Light gray raised by 20 per channel, used for both fill and border so the border
			// matches the fill.
			Color color = new Color(Color.LightGray.getRed() + 20, Color.LightGray.getGreen() + 20, Color.LightGray.getBlue() + 20);
			setFillColor(color);
			setBorderColor(color);
			setEdgeThickness(0);
			setPosition(0, 0);
			// Leaves 50 pixels below the frame: 250 high on a 300 display, 190 on 240.
			setSize(this.displayWidth, this.displayHeight - 50);
			setVolatile(true);
		};
	}

}

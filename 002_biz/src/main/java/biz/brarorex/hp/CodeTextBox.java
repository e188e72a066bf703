/*
 * Creates the 200x30 text box at (205, 10) where a code is typed, and attaches a listener that
 * repaints it whenever its value changes.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.TextBoxNode;

class CodeTextBox extends TextBoxNode {

	private final CodeEntryPanel parent;
	
	CodeTextBox (CodeEntryPanel parent, String name, int id) {
		super(name, id);
		this.parent = parent;
		
		setPosition(205, 10);
		setSize(200, 30);
		setVolatile (true);
		
		setTextBox (false, false, 205, 10, 200, 30);
		setVolatile (true);
		
		addDataListener (new CodeTextBoxListener(this));
	}
}

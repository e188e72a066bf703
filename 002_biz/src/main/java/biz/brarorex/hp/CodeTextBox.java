package biz.brarorex.hp;

import hp.laserjet.cgui.TextBoxNode;

class CodeTextBox extends TextBoxNode {

	private final CodeEntryPanel parent;
	
	CodeTextBox (CodeEntryPanel parent, String arg0, int arg1) {
		super(arg0, arg1);
		this.parent = parent;
		
		setPosition(205, 10);
		setSize(200, 30);
		setVolatile (true);
		
		// The editable area repeats the node's own position and size.
		setTextBox (false, false, 205, 10, 200, 30);
		setVolatile (true);
		
		addDataListener (new CodeTextBoxListener(this));
	}
}

/*
 * Reacts to edits of the code text box: each value update is logged at debug level, and the box is
 * marked dirty and invalidated so the new text is redrawn.
 */
package biz.brarorex.hp;

import hp.laserjet.cgui.BaseNode;
import hp.laserjet.cgui.IDataListener;

class CodeTextBoxListener implements IDataListener {

	private final CodeTextBox textBox;
	
	CodeTextBoxListener (CodeTextBox textBox) {
		this.textBox = textBox;
	}
	
	/* (non-Javadoc)
	 * @see hp.laserjet.cgui.IDataListener#onCommit(hp.laserjet.cgui.BaseNode)
	 */
	public void onCommit(BaseNode node) {
		// A commit is not expected on this box; one is only logged as an error and nothing else
		// changes.
		AccountSelectionProfile.logger.error ("this shoudn't happen");
	}

	/* (non-Javadoc)
	 * @see hp.laserjet.cgui.IDataListener#onValueUpdated(hp.laserjet.cgui.BaseNode)
	 */
	public void onValueUpdated(BaseNode node) {
		AccountSelectionProfile.logger.debug ("new value: " + this.textBox.getValue());
		
		textBox.setDirty(true);
		textBox.invalidate();
	}
}

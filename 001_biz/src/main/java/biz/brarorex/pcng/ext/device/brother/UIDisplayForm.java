/*
 * Wraps a UIScreen's XML inside a DisplayForm command as CDATA text, giving it its own XML
 * declaration that uses the command's encoding.
 */
package biz.brarorex.pcng.ext.device.brother;

public class UIDisplayForm extends SerioCommand {
	private UIScreen _screen;
	public UIDisplayForm(UIScreen screen) {
		_screen = screen;
	}
	public void setScreen(UIScreen screen) {
		_screen = screen;
	}
	
	/**
	 * The screen must be set before this renders.
	 */
	public String getBody() {
		return
				"<DisplayForm><Script>\n" +
				"<![CDATA[<?xml version=\"1.0\" encoding=\"" + getEncoding() + "\"?>\n" +
				_screen.toXML() + "]]></Script>\n" +
				"</DisplayForm>\n";
	}
}

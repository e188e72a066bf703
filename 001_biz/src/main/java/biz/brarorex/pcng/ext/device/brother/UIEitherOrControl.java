/*
 * Renders a two-choice screen body: a description plus a Y item and an N item, each with a label
 * and a link. The UIScreen base adds the title, the timeout and the operations.
 */
package biz.brarorex.pcng.ext.device.brother;

public class UIEitherOrControl extends UIScreen {
	private final String _textY;
	private final String _textN;
	private final String _hrefY;
	private final String _hrefN;
	private final String _description;
	
	public UIEitherOrControl( String title, String description, String textY, String textN, String hrefY, String hrefN, Integer timeoutSecs) {
		super(title, timeoutSecs);
		_textY = textY;
		_textN = textN;
		_hrefY = hrefY;
		_hrefN = hrefN;
		_description = description;
	}
	
	public String getBody() {
		// The description and labels go through Helper.escapeHtml and the hrefs through
		// Helper.escapeHtmlAndUrl; the Y item always comes before the N item.
		return  "<LinkScreen>\n" +
				"<Description>" + Helper.escapeHtml(_description) + "</Description>\n" +
				"<EitherOrControl>\n" +
				"<ItemY href=\"" + Helper.escapeHtmlAndUrl(_hrefY) + "\" >\n" +
				"<Label>" + Helper.escapeHtml(_textY) + "</Label>\n</ItemY>\n" +
				"<ItemN href=\"" + Helper.escapeHtmlAndUrl(_hrefN) + "\" >\n" +
				"<Label>" + Helper.escapeHtml(_textN) + "</Label>\n</ItemN>\n" +
				"</EitherOrControl>\n" +
				"</LinkScreen>\n";
	}
}

/*
 * Renders a two-choice screen: a description, then a Y item and an N item, each with its own href
 * and label. Values are kept raw and escaped only while the body is built: hrefs through
 * escapeHtmlAndUrl and text through escapeHtml. Unlike the link and message controls, nothing here
 * is cut to a screen width.
 */
package biz.brarorex.pcng.ext.device.brother;

public class UIEitherOrControl extends UIScreen {
  private String _textY;
  private String _textN;
  private String _hrefY;
  private String _hrefN;
  private String _description;

  public UIEitherOrControl(String title, String description, String textY, String textN, String hrefY, String hrefN) {
    super(title);
    _textY = textY;
    _textN = textN;
    _hrefY = hrefY;
    _hrefN = hrefN;
    _description = description;
  }

  public String getBody() {
    StringBuilder sb = new StringBuilder();
    sb.append("<LinkScreen>\n");
    sb.append("<Description>");
    sb.append(Helper.escapeHtml(_description));
    sb.append("</Description>\n");
    sb.append("<EitherOrControl>\n");
    // The Y item is always written before the N item.
    sb.append("<ItemY href=\"");
    sb.append(Helper.escapeHtmlAndUrl(_hrefY));
    sb.append("\" ");
    sb.append(">\n");
    sb.append("<Label>");
    sb.append(Helper.escapeHtml(_textY));
    sb.append("</Label>");
    sb.append("\n");
    sb.append("</ItemY>");
    sb.append("\n");
    sb.append("<ItemN href=\"");
    sb.append(Helper.escapeHtmlAndUrl(_hrefN));
    sb.append("\" ");
    sb.append(">\n");
    sb.append("<Label>");
    sb.append(Helper.escapeHtml(_textN));
    sb.append("</Label>");
    sb.append("\n");
    sb.append("</ItemN>");
    sb.append("\n");
    sb.append("</EitherOrControl>");
    sb.append("\n");
    sb.append("</LinkScreen>\n");
    return sb.toString();
  }
}

package biz.brarorex.pcng.ext.device.brother;

//
// Creates a command to display a UI screen on the device. The screen XML is
// wrapped in a CDATA section inside the Script element.
//

public class UIDisplayForm extends SerioCommand {

  private UIScreen _screen;

  public UIDisplayForm(UIScreen screen) {
    _screen = screen;
  }

  public void setScreen(UIScreen screen) {
    _screen = screen;
  }

  /**
   * The screen XML goes inside CDATA without escaping. The screen must be non-null when this runs,
   * otherwise toXML() throws.
   */
  public String getBody() {
    StringBuilder sb = new StringBuilder();
    sb.append("<DisplayForm>");
    sb.append("<Script>\n");
    sb.append("<![CDATA[");
    sb.append("<?xml version=\"");
    sb.append("1.0");
    sb.append("\" encoding=\"");
    sb.append(getEncoding());
    sb.append("\"?>\n");
    sb.append(_screen.toXML());
    sb.append("]]>");
    sb.append("</Script>\n");
    sb.append("</DisplayForm>\n");
    return sb.toString();
  }
}

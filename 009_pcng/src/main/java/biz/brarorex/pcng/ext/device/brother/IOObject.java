package biz.brarorex.pcng.ext.device.brother;

/**
 * IOObject provides the generic header and trailer common to the IO objects
 * placed on an IO screen. Subclasses supply the body content.
 * 
 */
abstract class IOObject {
  /**
   * Title and description are appended as given, so subclasses such as UIMessage escape them
   * before calling this constructor.
   */
  private String _title;

  private String _description;

  public IOObject(String title, String desc) {
    _title = title;
    _description = desc;
  }

  /**
   * The header leaves IoObject open and getTrailer() closes it, so toXML() must keep the header,
   * body, trailer order.
   */
  public String getHeader() {
    StringBuilder sb = new StringBuilder();

    sb.append("<IoObject>\n");
    sb.append("<Title>");
    sb.append(_title);
    sb.append("</Title>\n");
    sb.append("<Description>");
    sb.append(_description);
    sb.append("</Description>\n");
    return sb.toString();
  }

  public String getTrailer() {
    return "</IoObject>\n";
  }

  public abstract String getBody();

  public String toXML() {
    return getHeader() + getBody() + getTrailer();
  }
}

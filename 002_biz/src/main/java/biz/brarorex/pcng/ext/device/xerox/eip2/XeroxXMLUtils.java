package biz.brarorex.pcng.ext.device.xerox.eip2;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class XeroxXMLUtils {

  /**
   * Takes a string and removes the characters up to and including the last ":"
   * 
   * @param value
   *          string to strip, may be null (gives "")
   */
  public static String removeNameSpace(String value) {
    if (value == null) {
      return "";
    }
    return value.replaceFirst("^.*:", "");

  }

  /**
   * Appends the xml start tag, escaped element content and end tag i.e. appendElementString(sb, "foo", "bar") would
   * result in "<xrx:foo>bar</xrx:foo>\n"
   * 
   * Elements are written with the "xrx" namespace prefix
   * 
   * @param sb
   *          stringbuilder we're appending to
   * @param tagname
   *          name of tag (ie "foo")
   * @param value
   *          xml content
   */
  public static void appendElementString(StringBuilder sb, String tagname, String value) {
    sb.append("<xrx:").append(tagname).append(">");
    if (StringUtils.isNotEmpty(value)) {
      sb.append(StringEscapeUtils.escapeXml(value));
    }
    appendEnd(sb, tagname);

  }

  /**
   * Appends start tag i.e. appendStart(sb, "foo") would result in "<xrx:foo>\n"
   * 
   * Elements are written with the "xrx" namespace prefix
   * 
   * @param sb
   *          stringbuilder we're appending to
   * @param tagname
   *          name of tag (ie "foo")
   */
  public static void appendStart(StringBuilder sb, String tagname) {
    sb.append("<xrx:").append(tagname).append(">\n");

  }

  /**
   * Appends end tag i.e. appendEnd(sb, "foo") would result in "</xrx:foo>\n"
   * 
   * Elements are written with the "xrx" namespace prefix
   * 
   * @param sb
   *          stringbuilder we're appending to
   * @param tagname
   *          name of tag (ie "foo")
   */
  public static void appendEnd(StringBuilder sb, String tagname) {
    sb.append("</xrx:").append(tagname).append(">\n");

  }
}

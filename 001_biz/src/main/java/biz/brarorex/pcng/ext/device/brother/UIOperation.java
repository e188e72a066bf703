/*
 * Stores one operation's type, label and action, and renders them as an Op XML element wrapping a
 * Label element; only the action goes through Helper.escapeHtml, at construction, while type and
 * label are inserted exactly as given.
 */
package biz.brarorex.pcng.ext.device.brother;

import org.apache.commons.lang.StringUtils;

public class UIOperation
{
  private final String _type;
  private final String _action;
  private final String _label;

  public UIOperation(String type, String label, String action)
  {
    _type = type;
    _action = Helper.escapeHtml(action);
    _label = label;
  }

  public String toXML()
  {
    StringBuilder str = new StringBuilder();
    str.append("<Op type=\"");
    str.append(_type);
    str.append("\"");
    // The action attribute is left out entirely when the stored action is null or empty, giving
    // just <Op type="...">.
    if (!StringUtils.isEmpty(_action)) {
      str.append(" action=\"");
      str.append(_action);
      str.append("\"");
    }
    str.append(">\n");
    str.append("<Label>");
    str.append(_label);
    str.append("</Label>\n");
    str.append("</Op>\n");
    return str.toString();
  }
}

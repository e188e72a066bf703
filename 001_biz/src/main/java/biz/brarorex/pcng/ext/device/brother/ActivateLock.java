/*
 * Builds the XML body of a lock-activation command for the device. The body holds the user id, one
 * permission element per device function and an acknowledgement URL. Callers construct it with the
 * user and URL, call the add methods for each function, then call getBody to render the command.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

@SuppressWarnings("WeakerAccess")
public class ActivateLock extends SerioCommand {

  private final String _username;
  private final String _finURL;

  /**
   * Kept in call order with no de-duplication, so adding the same function twice emits two
   * elements.
   */
  private final List<Permission> _permissions = new ArrayList<>();

  private static class Permission {
    private final String _name;
    private final boolean _permitted;
    private final boolean _colorEnable;

    public Permission(String name, boolean permitted, boolean colorEnable) {
      _name = name;
      _permitted = permitted;
      _colorEnable = colorEnable;
    }

    /**
     * Renders an empty element with two attributes. For example, "Copy" with permitted true and
     * colorEnable false gives <Copy permitted="true" colorEnable="false"></Copy>.
     */
    public String toXML() {
      StringBuilder str = new StringBuilder();
      str.append("<" + _name);
      str.append(" permitted=\"");
      str.append(_permitted ? "true" : "false");
      str.append("\" colorEnable=\"");
      str.append(_colorEnable ? "true" : "false");
      str.append("\">");
      str.append("</" + _name + ">\n");

      return str.toString();
    }
  }

  public ActivateLock(String username, String finURL) {
    _username = username;
    _finURL = finURL;
  }

  public void addCopyPermission(boolean permitted, boolean colorEnable) {
    Permission perm = new Permission("Copy", permitted, colorEnable);
    _permissions.add(perm);
  }

  public void addSendFaxPermission(boolean permitted, boolean colorEnable) {
    Permission perm = new Permission("SendFax", permitted, colorEnable);
    _permissions.add(perm);
  }

  public void addScanAndSendPermission(boolean permitted, boolean colorEnable) {
    Permission perm = new Permission("ScanAndSend", permitted, colorEnable);
    _permissions.add(perm);
  }

  public void addDirectPrintPermission(boolean permitted, boolean colorEnable) {
    Permission perm = new Permission("DirectPrint", permitted, colorEnable);
    _permissions.add(perm);
  }

  public void addPrintFaxPermission(boolean permitted, boolean colorEnable) {
    Permission perm = new Permission("PrintFax", permitted, colorEnable);
    _permissions.add(perm);
  }

  public void addPcPrintPermission(boolean permitted, boolean colorEnable) {
    Permission perm = new Permission("PcPrint", permitted, colorEnable);
    _permissions.add(perm);
  }

  /**
   * The web app has no colour choice, so colorEnable is always rendered as true.
   */
  public void addWebAppPermissions(boolean permitted) {
    Permission perm = new Permission("WebApp", permitted, true);
    _permissions.add(perm);
  }

  @Override
  public String getBody() {
    StringBuilder str = new StringBuilder();
    str.append("<ActivateLock>\n");
    // The username is XML-escaped with commons-lang so characters such as & or < keep the document
    // well formed.
    str.append("<UserId>" + StringEscapeUtils.escapeXml(_username) + "</UserId>\n");
    str.append("<LockInfo>\n");
    // Elements appear in the order their add methods were called. If none were added, LockInfo is
    // empty.
    for (Permission perm : _permissions) {
      str.append(perm.toXML());
    }
    str.append("</LockInfo>\n");
    str.append("<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n");
    str.append("</ActivateLock>\n");

    return str.toString();
  }
}

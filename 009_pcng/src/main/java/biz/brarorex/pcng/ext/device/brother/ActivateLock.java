/*
 * Builds the XML body of a lock-activation command from a user id, a completion-acknowledgement
 * URL and a list of function permissions. The caller creates it with the user and URL, adds zero
 * or more permissions through the add methods, then calls getBody. Each add method appends one
 * nested Permission whose element name is fixed by that method. getBody writes the permissions
 * inside LockInfo in the order they were added. Calling the same add method twice produces two
 * elements for that function.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.List;

public class ActivateLock extends SerioCommand {

  private static class Permission {
    private String _name;
    private boolean _permitted;
    private boolean _colorEnable;

    public Permission(String name, boolean permitted, boolean colorEnable) {
      _name = name;
      _permitted = permitted;
      _colorEnable = colorEnable;
    }

    /**
     * Writes an empty element named after the function with both flags as attributes; e.g.
     * addCopyPermission(true, false) yields <Copy permitted="true" colorEnable="false"></Copy>
     * followed by a newline.
     */
    public String toXML() {
      StringBuilder builder = new StringBuilder();
      builder.append("<" + _name);
      builder.append(" permitted=\"");
      builder.append(_permitted ? "true" : "false");
      builder.append("\" colorEnable=\"");
      builder.append(_colorEnable ? "true" : "false");
      builder.append("\">");
      builder.append("</" + _name + ">\n");
      return builder.toString();
    }
  }

  private final String _username;
  private final String _finURL;

  /**
   * Kept in insertion order, and getBody emits exactly one element per entry, so an empty list
   * produces an empty LockInfo element.
   */
  private List<Permission> _permissions = new ArrayList<Permission>();

  public ActivateLock(String username, String finURL) {
    super();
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

  @Override
  public String getBody() {
    // Elements are written in a fixed order: UserId, then LockInfo with the permissions, then
    // JobFinAckUrl, all wrapped in ActivateLock. A null username or URL is appended as the text
    // null by string concatenation.
    StringBuilder builder = new StringBuilder();
    builder.append("<ActivateLock>\n");
    builder.append("<UserId>" + _username + "</UserId>\n");
    builder.append("<LockInfo>\n");
    for (Permission perm : _permissions) {
      builder.append(perm.toXML());
    }
    builder.append("</LockInfo>\n");
    builder.append("<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n");
    builder.append("</ActivateLock>\n");

    return builder.toString();
  }
}

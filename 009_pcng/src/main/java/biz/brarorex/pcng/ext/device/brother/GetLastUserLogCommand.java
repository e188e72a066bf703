package biz.brarorex.pcng.ext.device.brother;

/**
 * The GetLastUserLog command retrieves the last user logs from the device.
 * 
 */

public class GetLastUserLogCommand extends SerioCommand {
  private String _finURL;

  public GetLastUserLogCommand(String finURL) {
    _finURL = finURL;
  }

  /**
   * Only the body is built here; toXML() wraps it in the SerioCommands header and trailer, and the
   * URL is inserted as given.
   */
  public String getBody() {
    StringBuilder sb = new StringBuilder();
    sb.append("<GetLastUserLog>\n");
    sb.append("<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n");
    sb.append("</GetLastUserLog>\n");
    return sb.toString();
  }
}

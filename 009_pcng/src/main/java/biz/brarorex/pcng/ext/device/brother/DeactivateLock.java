/*
 * Builds the body of a lock-deactivation command that holds only the completion-acknowledgement
 * URL; unlike activation, it carries no user and no permissions.
 */
package biz.brarorex.pcng.ext.device.brother;

public class DeactivateLock extends SerioCommand {

  private String _finURL;

  public DeactivateLock(String finURL) {
    super();
    _finURL = finURL;
  }

  @Override
  public String getBody() {
    StringBuilder builder = new StringBuilder();
    builder.append("<DeactivateLock>\n");
    builder.append("<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n");
    builder.append("</DeactivateLock>\n");

    return builder.toString();
  }
}

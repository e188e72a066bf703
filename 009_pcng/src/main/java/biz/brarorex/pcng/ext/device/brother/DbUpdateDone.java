/*
 * Event carrying the error code of a database update, fixed at construction and only readable
 * afterwards.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.Map;

public class DbUpdateDone extends SerioEvent {

  private int _errorCode;

  public DbUpdateDone(Map<String, String> urlParams, String version, int errorCode) {
    super(urlParams, version);
    _errorCode = errorCode;
  }

  public int getErrorCode() {
    return _errorCode;
  }
}

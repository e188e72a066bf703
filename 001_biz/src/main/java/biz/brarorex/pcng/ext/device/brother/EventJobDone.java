/*
 * Event that passes URL parameters and version to SerioEvent and keeps an immutable error code for
 * getErrorCode.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.Map;

public class EventJobDone extends SerioEvent {

  private final int _errorCode;

  public EventJobDone(Map<String, String> urlParams, String version, int errorCode) {
    super(urlParams, version);
    _errorCode = errorCode;
  }

  public int getErrorCode() {
    return _errorCode;
  }
}

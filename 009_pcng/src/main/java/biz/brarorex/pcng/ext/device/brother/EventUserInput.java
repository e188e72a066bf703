/*
 * Event that adds an error code and a list of key-value entries to the URL parameters and version
 * held by SerioEvent. Both are set after construction, so they start as 0 and null.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.List;
import java.util.Map;

public class EventUserInput extends SerioEvent {
  private int _errorCode;

  private List<EventKeyValue> _userInput;

  public EventUserInput(Map<String, String> urlParams, String version) {
    super(urlParams, version);
  }

  public int getErrorCode() {
    return _errorCode;
  }

  public void setErrorCode(int errorCode) {
    _errorCode = errorCode;
  }

  public List<EventKeyValue> getUserInput() {
    return _userInput;
  }

  public void setUserInput(List<EventKeyValue> userInput) {
    _userInput = userInput;
  }

}

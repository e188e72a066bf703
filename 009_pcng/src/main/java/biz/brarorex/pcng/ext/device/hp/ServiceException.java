package biz.brarorex.pcng.ext.device.hp;

import javax.annotation.CheckForNull;

/**
 * Exception which can carry an optional message to display to the user.
 */
@SuppressWarnings("serial")
public class ServiceException extends Exception {
  /**
   * Null when only the technical message was given.
   */
  @CheckForNull
  private final String _userMessage;
  
  public ServiceException(String message) {
    super(message);
    _userMessage = null;
  }
  
  public ServiceException(String message, String userMessage) {
    super(message);
    _userMessage = userMessage;
  }
  
  @CheckForNull
  public String getUserMessage() {
    return _userMessage;
  }
}

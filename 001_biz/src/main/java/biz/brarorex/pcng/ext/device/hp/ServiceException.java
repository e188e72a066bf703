/*
 * Checked exception that carries an optional user-facing message next to its detail message;
 * getUserMessage returns null when the one-argument constructor was used.
 */
package biz.brarorex.pcng.ext.device.hp;

import javax.annotation.CheckForNull;

public class ServiceException extends Exception {

  private static final long serialVersionUID = 4999842597509114700L;

  @CheckForNull
  private final String _userMessage;

  public ServiceException(final String message) {
    super(message);
    this._userMessage = null;
  }

  public ServiceException(final String message, final String userMessage) {
    super(message);
    this._userMessage = userMessage;
  }

  @CheckForNull
  public String getUserMessage() {
    return _userMessage;
  }

}

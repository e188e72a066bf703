/*
 * Checked exception for setup failures; each constructor only passes its message, cause or both to
 * Exception and adds no state.
 */
package biz.brarorex.pcng.ext.device.hp;

public class SetupException extends Exception {

  private static final long serialVersionUID = 3464543493295480133L;

  public SetupException(final String message) {
    super(message);
  }

  public SetupException(final Throwable ex) {
    super(ex);
  }

  public SetupException(final String message, final Throwable ex) {
    super(message, ex);
  }

}

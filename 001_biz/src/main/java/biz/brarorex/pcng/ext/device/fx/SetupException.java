/*
 * Checked exception that carries a message, a cause, or both, through its three constructors.
 */
package biz.brarorex.pcng.ext.device.fx;

public class SetupException extends Exception {
  private static final long serialVersionUID = 5021486913645942262L;

  public SetupException(String msg) {
    super(msg);
  }

  public SetupException(Throwable x) {
    super(x);
  }

  public SetupException(String msg, Throwable x) {
    super(msg, x);
  }
}

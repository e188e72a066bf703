/*
 * Checked exception for the HP device package, built from a message, a cause, or both.
 */
package biz.brarorex.pcng.ext.device.hp;

public class ConnectionException
  extends Exception
{
  public ConnectionException(String message)
  {
    super(message);
  }

  public ConnectionException(Throwable cause)
  {
    super(cause);
  }

  public ConnectionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

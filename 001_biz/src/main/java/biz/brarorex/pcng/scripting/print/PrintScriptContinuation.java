/*
 * Error carrying a message and a hold time in milliseconds; ScriptJobState catches it to decide
 * whether a pending action has timed out.
 */
package biz.brarorex.pcng.scripting.print;

public class PrintScriptContinuation extends Error {

  private static final long serialVersionUID = -5086858498245035323L;

  private final int _holdMillis;

  public PrintScriptContinuation(String message, int holdMillis) {
    super(message);
    _holdMillis = holdMillis;
  }

  public synchronized int getHoldMillis() {
    return _holdMillis;
  }
}

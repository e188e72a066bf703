/*
 * Checked exception for failures in this device integration, with an optional root cause.
 */
package biz.brarorex.pcng.ext.device.brother;

public class BrotherException extends Exception {
  public BrotherException(String msg) {
    super(msg);
  }

  public BrotherException(String msg, Throwable rootCause) {
    super(msg, rootCause);
  }
}

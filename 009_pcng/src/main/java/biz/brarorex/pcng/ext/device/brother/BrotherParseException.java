/*
 * Parse-failure subtype; catching the base exception type also catches this one.
 */
package biz.brarorex.pcng.ext.device.brother;

public class BrotherParseException extends BrotherException {
  public BrotherParseException(String msg) {
    super(msg);
  }

  public BrotherParseException(String msg, Throwable rootCause) {
    super(msg, rootCause);
  }

}

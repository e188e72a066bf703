/*
 * Unchecked exception type with no message, cause or extra fields.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3;

public class ScannerNotReadyException extends RuntimeException {
  private static final long serialVersionUID = -3311858203473051401L;

}

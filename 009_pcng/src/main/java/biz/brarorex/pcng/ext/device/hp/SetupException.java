package biz.brarorex.pcng.ext.device.hp;

/**
 * Indicates a problem during the SOAP service setup.
 */
@SuppressWarnings("serial")
public class SetupException extends Exception {
  /**
   * The message may be a fixed key such as "device-booting".
   */
  public SetupException(String message) {
    super(message);
  }
  
  public SetupException(Throwable ex) {
    super(ex);
  }
  
  public SetupException(String message, Throwable ex) {
    super(message, ex);
  }
}

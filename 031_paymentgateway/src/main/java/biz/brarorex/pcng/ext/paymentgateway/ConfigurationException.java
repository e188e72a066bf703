package biz.brarorex.pcng.ext.paymentgateway;

/**
 * Thrown when a payment gateway's configuration is missing or invalid. The message describes the
 * problem and is suitable for showing to an administrator.
 */
public class ConfigurationException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConfigurationException(String message) {
    super(message);
  }
}

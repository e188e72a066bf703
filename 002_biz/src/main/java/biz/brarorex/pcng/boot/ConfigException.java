package biz.brarorex.pcng.boot;

/**
 * Signals a problem with the boot config.
 */
public class ConfigException extends RuntimeException {

  /**
   * Unchecked, so callers need not declare or catch it.
   */
  public ConfigException(String msg) {
    super(msg);
  }

  ConfigException(String msg, Throwable t) {
    super(msg, t);
  }
}

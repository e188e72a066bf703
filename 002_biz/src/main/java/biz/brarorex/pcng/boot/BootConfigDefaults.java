package biz.brarorex.pcng.boot;

/**
 * Default values for the boot config.
 */
class BootConfigDefaults {

  /**
   * Milliseconds: 30 * 1000 = 30000, or thirty seconds.
   */
  final static int DEFAULT_SERVER_MAX_IDLE_TIME = 30 * 1000;

  static final String DEFAULT_KEYSTORE = "default-ssl-keystore";

}

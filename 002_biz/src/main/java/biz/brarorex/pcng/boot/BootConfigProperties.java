/*
 * Names the keys of the supported boot config properties as string constants, grouped as server
 * home and type, ports, SSL, CSRF and cookies, thread tuning, general server, master and site
 * server, database, metrics and the high-availability guard. Every key is written in lowercase and
 * trimmed, the form NormalizedProperties gives to the keys it stores. Most keys are
 * package-private; the server home, database and metrics keys are public so code outside this
 * package can read them. The password keys carry the SensitiveProperty annotation on the constant
 * itself.
 */
package biz.brarorex.pcng.boot;

import com.papercut.server.lang.SensitiveProperty;

/**
 * Contains the key names of the supported boot config properties
 */
public class BootConfigProperties {

  /**
   * Public, unlike the other server keys, so it can be used from outside this package.
   */
  public static final String SERVER_HOME = "server.home";
  static final String SERVER_CONFIG_HOME = "server.config-home";
  static final String SERVER_TYPE = "server.type";

  // Server port configuration
  static final String SERVER_PORT = "server.port";
  static final String SERVER_SSL_PORT = "server.ssl.port";
  static final String SERVER_SSL_HIGH_SECURITY_PORT = "server.ssl.high-security-port";

  // Server SSL configuration
  static final String SERVER_SSL_KEYSTORE = "server.ssl.keystore";
  /**
   * The annotation marks the key constant, not the value read under it.
   */
  @SensitiveProperty
  static final String SERVER_SSL_KEYSTORE_PWD = "server.ssl.keystore-password";
  @SensitiveProperty
  static final String SERVER_SSL_KEY_PWD = "server.ssl.key-password";
  static final String SERVER_SSL_FOLLOW_CLIENT_CIPHER_ORDER = "server.ssl.follow-client-cipher-order";
  static final String SERVER_SSL_SNI_HOST_CHECK_ENABLED = "server.ssl.sni-host-check-enabled";
  static final String SERVER_SSL_DEBUG_OUTPUT = "server.ssl.debug-output";
  static final String SERVER_SSL_PROTOCOLS = "server.ssl.protocols";
  static final String SERVER_SSL_CIPHER_SUITES = "server.ssl.cipher-suites";
  static final String SERVER_SSL_DISABLED_PROTOCOLS = "server.ssl.disabled-protocols";
  static final String SERVER_SSL_DISABLED_CIPHER_SUITES = "server.ssl.disabled-cipher-suites";
  static final String SERVER_SSL_CERTIFICATE_CHECKS = "server.ssl.certificate-checks";
  static final String SERVER_SSL_USING_STRONG_DEFAULTS = "server.ssl.using-strong-defaults";
  static final String SERVER_SSL_HSTS_ENABLED = "server.ssl.hsts-enabled";
  static final String SERVER_SSL_HSTS_MAX_AGE_SECS = "server.ssl.hsts-max-age-secs";
  static final String SERVER_SSL_HSTS_INCLUDE_SUB_DOMAINS = "server.ssl.hsts-include-sub-domains";

  /**
   * Has no "server." prefix, so this setting sits at the top level of the key space, unlike its
   * CSRF and cookie neighbours.
   */
  static final String REQUIRE_COOKIES_FOR_LOGIN = "require-cookies-for-login";
  static final String SERVER_CSRF_CHECK_VALIDATE_REQUEST_ORIGIN = "server.csrf-check.validate-request-origin";
  static final String SERVER_CSRF_CHECK_DENY_UNKNOWN_ORIGIN = "server.csrf-check.deny-unknown-origin";
  static final String SERVER_COOKIES_FORCE_HTTP_ONLY = "server.cookies.force-http-only";
  static final String SERVER_COOKIES_FORCE_SECURE = "server.cookies.force-secure";

  // Server tuning config
  static final String SERVER_MIN_THREADS = "server.min-threads";
  static final String SERVER_MAX_THREADS = "server.max-threads";
  static final String SERVER_MAX_IDLE_TIME = "server.max-idle-time";
  static final String SERVER_MAX_THREAD_IDLE_TIME = "server.max-thread-idle-time";
  static final String SERVER_USE_NON_BLOCKING_IO = "server.use-non-blocking-io";
  static final String SERVER_ENABLE_ASYNC_REQUESTS = "server.enable-async-requests";

  // Server config
  static final String SERVER_FORCE_HOST_HEADER = "server.force-host-header";
  static final String SERVER_LOG_WEB_REQUESTS = "server.log-web-requests";
  static final String SERVER_LISTEN_INTERFACE = "server.listen-interface";
  static final String SERVER_REQUEST_HEADER_SIZE = "server.request-header-size";
  static final String SERVER_REQUEST_METHODS_ALLOWED = "server.request-methods-allowed";
  static final String SERVER_INTERNAL_STATE_PATH = "server.internal-state-path";
  static final String SERVER_ENABLE_HTTP_ON_PORT_80 = "server.enable-http-on-port-80";
  static final String SERVER_ENABLE_HTTPS_ON_PORT_443 = "server.enable-https-on-port-443";

  // Master server config
  static final String SERVER_MASTER_ADDRESS = "server.master.address";
  static final String SERVER_MASTER_PORT = "server.master.port";
  static final String SERVER_MASTER_SSL_PORT = "server.master.ssl.port";

  // Site server config
  static final String SERVER_SITE_DEBUG = "server.site.debug";
  static final String SERVER_SITE_LOG_KEEP_MB = "server.site.log.keep-mb";
  static final String SERVER_SITE_LOG_DEFAULT_KEEP_MB = "server.site.log.default.keep-mb";

  // Database config
  public static final String DB_LOCAL_TYPE = "database.type";
  public static final String DB_LOCAL_DRIVER = "database.driver";
  public static final String DB_LOCAL_URL = "database.url";
  public static final String DB_LOCAL_USERNAME = "database.username";
  @SensitiveProperty
  public static final String DB_LOCAL_PASSWORD = "database.password";
  /**
   * A separate key from database.url, so the two URLs can be set apart.
   */
  public static final String DB_MAINTENANCE_URL = "database.maintenance-url";

  static final String DB_DEBUG_CONNECTION_CHECKS = "database.debug-connection-checks";
  static final String DB_BACKUP_BEFORE_UPGRADE = "database.backup-before-upgrade";
  /**
   * Public and outside the server and database groups.
   */
  public static final String METRICS_ENABLED = "metrics.enabled";

  // High availability guard config
  static final String HIGH_AVAILABILITY_GUARD_ENABLE =
      "high-availability-guard.enabled";
  static final String HIGH_AVAILABILITY_GUARD_FAIL_OVER_INTERVAL_SECS =
      "high-availability-guard.fail-over-interval-secs";
  static final String HIGH_AVAILABILITY_GUARD_STARTUP_TIMEOUT_SECS =
      "high-availability-guard.startup-timeout-secs";
}

/*
 * Defines the string keys under which boot configuration values are stored, grouped by area from
 * paths, listeners and TLS through to user hashing and scripting. Each constant is a compile-time
 * String, so Java copies its text into every class that reads it, and changing a key needs those
 * classes recompiled too. Public keys can be used from any package, while the others are visible
 * only inside biz.brarorex.pcng.boot. Three keys carry both the sensitive and AES annotations: the
 * keystore password, the key password and the database password.
 */
package biz.brarorex.pcng.boot;

import com.papercut.server.lang.AESProperty;
import com.papercut.server.lang.SensitiveProperty;

/**
 * The properties used by the boot config class.
 *
 */
@SuppressWarnings("unused")
public class BootConfigProperties {

  /**
   * This is the only public key outside the database and metrics groups, so it is the only path
   * key that code outside this package can name.
   */
  public static final String SERVER_HOME = "server.home";

  // Paths -------------------------------------------------------------------
  static final String SERVER_CONFIG_HOME = "server.config-home";
  static final String SERVER_TYPE = "server.type";

  // Protocols ----------------------------------------------------------------------
  static final String SERVER_PORT = "server.port";
  static final String SERVER_SSL_PORT = "server.ssl.port";
  static final String SERVER_SSL_HIGH_SECURITY_PORT = "server.ssl.high-security-port";
  static final String SERVER_SSL_KEYSTORE = "server.ssl.keystore";
  /**
   * The annotations are on the key constant, not on any stored value. The same pair appears on
   * SERVER_SSL_KEY_PWD and DB_LOCAL_PASSWORD.
   */
  @SensitiveProperty
  @AESProperty
  static final String SERVER_SSL_KEYSTORE_PWD = "server.ssl.keystore-password";
  @SensitiveProperty
  @AESProperty
  static final String SERVER_SSL_KEY_PWD = "server.ssl.key-password";
  static final String SERVER_SSL_FOLLOW_CLIENT_CIPHER_ORDER = "server.ssl.follow-client-cipher-order";
  static final String SERVER_SSL_SNI_HOST_CHECK_ENABLED = "server.ssl.sni-host-check-enabled";
  static final String SERVER_SSL_DEBUG_OUTPUT = "server.ssl.debug-output";
  static final String SERVER_SSL_SESSION_TICKET_ENABLED = "server.ssl.session-ticket-enabled";
  /**
   * Protocols and cipher suites each have an enabled-list key here and a separate disabled-list
   * key below.
   */
  static final String SERVER_SSL_PROTOCOLS = "server.ssl.protocols";
  static final String SERVER_SSL_CIPHER_SUITES = "server.ssl.cipher-suites";
  static final String SERVER_SSL_DISABLED_PROTOCOLS = "server.ssl.disabled-protocols";
  static final String SERVER_SSL_DISABLED_CIPHER_SUITES = "server.ssl.disabled-cipher-suites";
  static final String SERVER_SSL_CERTIFICATE_CHECKS = "server.ssl.certificate-checks";
  static final String SERVER_SSL_USING_STRONG_DEFAULTS = "server.ssl.using-strong-defaults";
  static final String SERVER_SSL_HSTS_ENABLED = "server.ssl.hsts-enabled";
  /**
   * The "-secs" ending in the key text gives the unit, as in the high-availability interval and
   * timeout keys.
   */
  static final String SERVER_SSL_HSTS_MAX_AGE_SECS = "server.ssl.hsts-max-age-secs";
  static final String SERVER_SSL_HSTS_INCLUDE_SUB_DOMAINS = "server.ssl.hsts-include-sub-domains";
  /**
   * Unlike its TLS neighbours, this key has no "ssl." segment and sits directly under "server.".
   */
  static final String SERVER_USE_BOUNCY_CASLTLE_CRYPTO_PROVIDER = "server.use-bouncy-castle-crypto-provider";

  // Security -------------------------------------------------------------
  // Require cookies to log in.
  static final String REQUIRE_COOKIES_FOR_LOGIN = "require-cookies-for-login";
  /**
   * The cookie keys sit under "server.cookies.", unlike REQUIRE_COOKIES_FOR_LOGIN above, and the
   * same-site key adds a further "session." level.
   */
  static final String SERVER_COOKIES_FORCE_HTTP_ONLY = "server.cookies.force-http-only";
  static final String SERVER_COOKIES_FORCE_SECURE = "server.cookies.force-secure";
  static final String SERVER_COOKIES_SESSION_SAME_SITE = "server.cookies.session.same-site";

  // Application Server ----------------------------------------------------
  static final String SERVER_MIN_THREADS = "server.min-threads";
  static final String SERVER_MAX_THREADS = "server.max-threads";
  static final String SERVER_MAX_IDLE_TIME = "server.max-idle-time";
  static final String SERVER_MAX_THREAD_IDLE_TIME = "server.max-thread-idle-time";
  static final String SERVER_USE_NON_BLOCKING_IO = "server.use-non-blocking-io";
  static final String SERVER_ENABLE_ASYNC_REQUESTS = "server.enable-async-requests";
  static final String SERVER_FORCE_HOST_HEADER = "server.force-host-header";
  static final String SERVER_LOG_WEB_REQUESTS = "server.log-web-requests";
  static final String SERVER_LISTEN_INTERFACE = "server.listen-interface";
  static final String SERVER_REQUEST_HEADER_SIZE = "server.request-header-size";
  static final String SERVER_REQUEST_METHODS_ALLOWED = "server.request-methods-allowed";
  static final String SERVER_INTERNAL_STATE_PATH = "server.internal-state-path";
  static final String SERVER_ENABLE_HTTP_ON_PORT_80 = "server.enable-http-on-port-80";
  static final String SERVER_ENABLE_HTTPS_ON_PORT_443 = "server.enable-https-on-port-443";

  // HA properties
  static final String SERVER_PRIMARY_ADDRESS = "server.primary.address";
  static final String SERVER_PRIMARY_PORT = "server.primary.port";
  static final String SERVER_PRIMARY_SSL_PORT = "server.primary.ssl.port";
  /**
   * This has the same address, port and SSL port shape as the primary keys, under "server.master."
   * instead of "server.primary.".
   */
  static final String SERVER_MASTER_ADDRESS = "server.master.address";
  static final String SERVER_MASTER_PORT = "server.master.port";
  static final String SERVER_MASTER_SSL_PORT = "server.master.ssl.port";

  // Logging
  static final String SERVER_SITE_DEBUG = "server.site.debug";
  static final String SERVER_SITE_LOG_KEEP_MB = "server.site.log.keep-mb";
  /**
   * This key differs from the one above only by its "default." segment, so both can be set in one
   * file.
   */
  static final String SERVER_SITE_LOG_DEFAULT_KEEP_MB = "server.site.log.default.keep-mb";

  // Database -----------------------------------------------------------------
  public static final String DB_LOCAL_TYPE = "database.type";
  /**
   * Together with DB_LOCAL_TYPE above, the public keys down to DB_MAINTENANCE_URL are exactly the
   * six that InternalDatabaseConfiguration.getProperties writes.
   */
  public static final String DB_LOCAL_DRIVER = "database.driver";
  public static final String DB_LOCAL_URL = "database.url";
  public static final String DB_LOCAL_USERNAME = "database.username";
  @SensitiveProperty
  @AESProperty
  public static final String DB_LOCAL_PASSWORD = "database.password";
  public static final String DB_MAINTENANCE_URL = "database.maintenance-url";
  /**
   * This key is package-private, unlike the database keys above it.
   */
  static final String DB_DEBUG_CONNECTION_CHECKS = "database.debug-connection-checks";
  static final String DB_BACKUP_BEFORE_UPGRADE = "database.backup-before-upgrade";

  // Metrics -----------------------------------------------------------------
  public static final String METRICS_ENABLED = "metrics.enabled";

  // High Availability ------------------------------------------------------
  static final String HIGH_AVAILABILITY_GUARD_ENABLE = "high-availability-guard.enabled";
  static final String HIGH_AVAILABILITY_GUARD_FAIL_OVER_INTERVAL_SECS = "high-availability-guard.fail-over-interval-secs";
  static final String HIGH_AVAILABILITY_GUARD_STARTUP_TIMEOUT_SECS = "high-availability-guard.startup-timeout-secs";

  // Temp File Cleanup ------------------------------------------------------
  // Only clean up font files older than this value before considering them stale and removing them
  static final String TEMP_FOLDER_CLEANUP_FONT_FILES_MIN_AGE_IN_DAYS = "temp-folder-cleanup.font-files.min-age-in-days";

  // Users ------------------------------------------------------
  static final String USER_CARD_PIN_HASH_ENCODE = "user.card.pin.hash-encode";
  /**
   * This key extends the key above with a ".strength" segment, so both can appear side by side in
   * one properties file.
   */
  static final String USER_CARD_PIN_HASH_ENCODE_STRENGTH = "user.card.pin.hash-encode.strength";
  static final String INTERNAL_USER_HASH_ENCODE_STRENGTH = "user.internal.hash-encode.strength";

  // Scripting ------------------------------------------------------
  static final String EXT_DEVICE_SCRIPTING_ALLOW_REMOTE_CONFIGURATION = "ext-device.scripting.allow-remote-configuration";

}

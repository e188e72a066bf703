/*
 * Defines the property key strings used for boot-time configuration. They cover the web server's
 * HTTP/SSL listener, cookie and CSRF settings, thread limits, the database connection, metrics,
 * the high availability guard and a few internal system settings. Most keys are package-private,
 * so only classes in biz.brarorex.pcng.boot can name them by constant. The server home, database
 * and metrics keys are public, so code in other packages can refer to them. Three keys carrying
 * passwords are marked with the SensitiveProperty annotation.
 */
package biz.brarorex.pcng.boot;

import com.papercut.server.lang.SensitiveProperty;

public class BootConfigProperties {

    /**
     * Public, unlike the other server.* keys below, so code outside this package can refer to the
     * server home key by constant.
     */
    public static final String     SERVER_HOME                                                = "server.home";

    /**
     * Package-private from here on: only code in biz.brarorex.pcng.boot can use these constants,
     * and other packages would have to repeat the literal key text.
     */
    static final String            SERVER_CONFIG_HOME                                         = "server.config-home";
    static final String            SERVER_TYPE                                                = "server.type";
    static final String            SERVER_PORT                                                = "server.port";
    /**
     * The plain port, the SSL port and the high-security SSL port are three separate keys, each
     * configured on its own.
     */
    static final String            SERVER_SSL_PORT                                            = "server.ssl.port";
    static final String            SERVER_SSL_HIGH_SECURITY_PORT                              = "server.ssl.high-security-port";
    static final String            SERVER_SSL_KEYSTORE                                        = "server.ssl.keystore";
    /**
     * Annotated as sensitive because the value stored under this key is the keystore password. The
     * key-password key below is marked the same way.
     */
    @SensitiveProperty
    static final String            SERVER_SSL_KEYSTORE_PWD                                    = "server.ssl.keystore-password";
    @SensitiveProperty
    static final String            SERVER_SSL_KEY_PWD                                         = "server.ssl.key-password";
    static final String            SERVER_SSL_FOLLOW_CLIENT_CIPHER_ORDER                      = "server.ssl.follow-client-cipher-order";
    static final String            SERVER_SSL_SNI_HOST_CHECK_ENABLED                          = "server.ssl.sni-host-check-enabled";
    static final String            SERVER_SSL_DEBUG_OUTPUT                                    = "server.ssl.debug-output";
    /**
     * The enabled protocol and cipher suite lists have their own keys, separate from the
     * disabled-protocols and disabled-cipher-suites keys that follow.
     */
    static final String            SERVER_SSL_PROTOCOLS                                       = "server.ssl.protocols";
    static final String            SERVER_SSL_CIPHER_SUITES                                   = "server.ssl.cipher-suites";
    static final String            SERVER_SSL_DISABLED_PROTOCOLS                              = "server.ssl.disabled-protocols";
    static final String            SERVER_SSL_DISABLED_CIPHER_SUITES                          = "server.ssl.disabled-cipher-suites";
    static final String            SERVER_SSL_CERTIFICATE_CHECKS                              = "server.ssl.certificate-checks";
    static final String            SERVER_SSL_USING_STRONG_DEFAULTS                           = "server.ssl.using-strong-defaults";
    static final String            SERVER_SSL_HSTS_ENABLED                                    = "server.ssl.hsts-enabled";
    /**
     * Per the key name, the HSTS max age is given in seconds.
     */
    static final String            SERVER_SSL_HSTS_MAX_AGE_SECS                               = "server.ssl.hsts-max-age-secs";
    static final String            SERVER_SSL_HSTS_INCLUDE_SUB_DOMAINS                        = "server.ssl.hsts-include-sub-domains";
    /**
     * The constant name is spelled CASLTLE, while the key text reads bouncy-castle. Code must use
     * the constant name exactly as it is spelled here.
     */
    static final String            SERVER_USE_BOUNCY_CASLTLE_CRYPTO_PROVIDER                  = "server.use-bouncy-castle-crypto-provider";
    /**
     * This key has no "server." prefix, unlike its neighbours, so it sits at the top level of the
     * key namespace.
     */
    static final String            REQUIRE_COOKIES_FOR_LOGIN                                  = "require-cookies-for-login";
    static final String            SERVER_CSRF_CHECK_VALIDATE_REQUEST_ORIGIN                  = "server.csrf-check.validate-request-origin";
    static final String            SERVER_CSRF_CHECK_DENY_UNKNOWN_ORIGIN                      = "server.csrf-check.deny-unknown-origin";
    static final String            SERVER_COOKIES_FORCE_HTTP_ONLY                             = "server.cookies.force-http-only";
    static final String            SERVER_COOKIES_FORCE_SECURE                                = "server.cookies.force-secure";
    static final String            SERVER_MIN_THREADS                                         = "server.min-threads";
    static final String            SERVER_MAX_THREADS                                         = "server.max-threads";
    /**
     * Two idle-time keys exist: one for the server as a whole and one for worker threads. They are
     * looked up independently.
     */
    static final String            SERVER_MAX_IDLE_TIME                                       = "server.max-idle-time";
    static final String            SERVER_MAX_THREAD_IDLE_TIME                                = "server.max-thread-idle-time";
    static final String            SERVER_USE_NON_BLOCKING_IO                                 = "server.use-non-blocking-io";
    static final String            SERVER_ENABLE_ASYNC_REQUESTS                               = "server.enable-async-requests";
    static final String            SERVER_FORCE_HOST_HEADER                                   = "server.force-host-header";
    static final String            SERVER_LOG_WEB_REQUESTS                                    = "server.log-web-requests";
    static final String            SERVER_LISTEN_INTERFACE                                    = "server.listen-interface";
    static final String            SERVER_REQUEST_HEADER_SIZE                                 = "server.request-header-size";
    static final String            SERVER_REQUEST_METHODS_ALLOWED                             = "server.request-methods-allowed";
    static final String            SERVER_INTERNAL_STATE_PATH                                 = "server.internal-state-path";
    /**
     * These flags refer to the standard ports 80 and 443. They are separate from the configurable
     * server.port and server.ssl.port keys above.
     */
    static final String            SERVER_ENABLE_HTTP_ON_PORT_80                              = "server.enable-http-on-port-80";
    static final String            SERVER_ENABLE_HTTPS_ON_PORT_443                            = "server.enable-https-on-port-443";
    /**
     * The master address and its two ports use the server.master.* prefix, kept apart from this
     * server's own listener keys.
     */
    static final String            SERVER_MASTER_ADDRESS                                      = "server.master.address";
    static final String            SERVER_MASTER_PORT                                         = "server.master.port";
    static final String            SERVER_MASTER_SSL_PORT                                     = "server.master.ssl.port";
    static final String            SERVER_SITE_DEBUG                                          = "server.site.debug";
    /**
     * Site log retention has two keys: a per-site keep-mb and a default keep-mb under
     * server.site.log.default.
     */
    static final String            SERVER_SITE_LOG_KEEP_MB                                    = "server.site.log.keep-mb";
    static final String            SERVER_SITE_LOG_DEFAULT_KEEP_MB                            = "server.site.log.default.keep-mb";

    /**
     * The database keys are public so that code outside the boot package can reference them.
     */
    public static final String     DB_LOCAL_TYPE                                              = "database.type";

    public static final String     DB_LOCAL_DRIVER                                            = "database.driver";

    public static final String     DB_LOCAL_URL                                               = "database.url";

    public static final String     DB_LOCAL_USERNAME                                          = "database.username";

    /**
     * Marked sensitive because it names the database password. It is the only public key with this
     * annotation.
     */
    @SensitiveProperty
    public static final String     DB_LOCAL_PASSWORD                                          = "database.password";

    /**
     * The maintenance URL is a connection URL key distinct from database.url.
     */
    public static final String     DB_MAINTENANCE_URL                                         = "database.maintenance-url";

    static final String            DB_DEBUG_CONNECTION_CHECKS                                 = "database.debug-connection-checks";

    /**
     * This key is package-private, like database.debug-connection-checks above, unlike the public
     * connection keys.
     */
    static final String            DB_BACKUP_BEFORE_UPGRADE                                   = "database.backup-before-upgrade";

    /**
     * Public, like the database keys.
     */
    public static final String     METRICS_ENABLED                                            = "metrics.enabled";

    // High availability
    static final String            HIGH_AVAILABILITY_GUARD_ENABLE                             = "high-availability-guard.enabled";
    /**
     * The constant for the enable flag drops the trailing "d", but its key text is
     * high-availability-guard.enabled. Both timing keys here are expressed in seconds, per their
     * names.
     */
    static final String            HIGH_AVAILABILITY_GUARD_FAIL_OVER_INTERVAL_SECS            = "high-availability-guard.fail-over-interval-secs";
    static final String            HIGH_AVAILABILITY_GUARD_STARTUP_TIMEOUT_SECS               = "high-availability-guard.startup-timeout-secs";

    // Internal system settings
    static final String            TEMP_FOLDER_CLEANUP_FONT_FILES_MIN_AGE_IN_DAYS             = "temp-folder-cleanup.font-files.min-age-in-days";

    /**
     * The key name places this setting under user.card.pin.
     */
    static final String            USER_CARD_PIN_HASH_ENCODE                                  = "user.card.pin.hash-encode";

    /**
     * The key name places this setting under ext-device.scripting.
     */
    static final String            EXT_DEVICE_SCRIPTING_ALLOW_REMOTE_CONFIGURATION            = "ext-device.scripting.allow-remote-configuration";

}

package biz.brarorex.pcng.ext.device.fx;

/**
 * Config names for Fuji Xerox AIP devices. The suffixes match FujiFilmConfig key for key, and only
 * the prefix differs.
 */
public class FujiXeroxConfig {

  /**
   * DellExtDevice rewrites names that start with this exact string, using its own copy of the
   * literal. If this prefix changes and that copy does not, Dell lookups stop being remapped.
   */
  public static final String CONFIG_PREFIX = "ext-device.fuji_xerox_aip.";

  public static final String CONFIG_INTEGRATION_ENABLED = CONFIG_PREFIX + "integration.enabled";

  public final static String CONFIG_DEVICE_CONFIG_STATE = CONFIG_PREFIX + "device-config-state";

  public final static String CONFIG_DEVICE_PLATFORM_GENERATION = CONFIG_PREFIX + "device-platform-generation";

  public final static String CONFIG_LOCALE = CONFIG_PREFIX + "locale";

  /**
   * Number of forced device login attempts. The next key gives the pause between attempts in
   * seconds.
   */
  public static final String CONFIG_FORCE_DEVICE_LOGIN_TRIES = CONFIG_PREFIX + "force-device-login-tries";

  public static final String CONFIG_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS = CONFIG_PREFIX + "force-device-login-tries-sleep-secs";

  public static final String CONFIG_FORCE_INSTALL_SERVICES = CONFIG_PREFIX + "force-install-services";

  public static final String CONFIG_FORCE_INSTALL_PLUGINS = CONFIG_PREFIX + "force-install-plugins";

  public static final String CONFIG_FORCE_INSTALL_REBOOT = CONFIG_PREFIX + "force-install-reboot";

  public final static String CONFIG_FORCE_UNINSTALL_PLUGINS = CONFIG_PREFIX + "force-uninstall-plugins";

  public static final String CONFIG_FORCE_CONFIGURE_AUTH_MODE = CONFIG_PREFIX + "force-configure-authentication";

  public static final String CONFIG_SET_AUTH_MODE_ENABLED = CONFIG_PREFIX + "set-authentication-mode-enabled";

  public static final String CONFIG_UI_LOCK_INPUT = CONFIG_PREFIX + "ui.lock-input";

  public static final String CONFIG_UI_CONSOLE_ENABLED = CONFIG_PREFIX + "ui.console-enabled";

  public static final String CONFIG_UI_DEBUG_ENABLED = CONFIG_PREFIX + "ui.debug-enabled";

  public static final String CONFIG_UI_STATUS_BAR_ENABLED = CONFIG_PREFIX + "ui.statusbar-enabled";

  public static final String CONFIG_UI_TOOL_BAR_ENABLED = CONFIG_PREFIX + "ui.toolbar-enabled";

  public static final String CONFIG_UI_FORCE_DEVICE_URL = CONFIG_PREFIX + "ui.force-device-url";

  public static final String CONFIG_UI_INITIAL_SCREEN = CONFIG_PREFIX + "ui.initial-screen";

  /**
   * Value in milliseconds, as the name says.
   */
  public static final String CONFIG_UI_CONNECTION_CHECK_TIMEOUT_MILLIS = CONFIG_PREFIX + "ui.connection-check-timeout-millis";

  public static final String CONFIG_UI_HEADER_COLOR = CONFIG_PREFIX + "ui.header-color";

  public static final String CONFIG_UI_HEADER_TEXT_COLOR = CONFIG_PREFIX + "ui.header-text-color";

  public static final String CONFIG_PLUGIN_LOG_SYSLOG_SERVER = CONFIG_PREFIX + "plugin.log-syslog-server";

  public static final String CONFIG_PLUGIN_LOG_SOCKET_SERVER = CONFIG_PREFIX + "plugin.log-socket-server";

  public static final String CONFIG_PLUGIN_LOG_HTTP_APP_SERVER_FREQUENCY = CONFIG_PREFIX + "plugin.log-app-server-frequency";

  public static final String CONFIG_PLUGIN_LOG_FILE_ENABLED = CONFIG_PREFIX + "plugin.log-file-enabled";

  public static final String CONFIG_PLUGIN_LOG_FILE_MAX_NUMBER = CONFIG_PREFIX + "plugin.log-file-max-number";

  public static final String CONFIG_PLUGIN_INBOUND_CONNECTIONS = CONFIG_PREFIX + "plugin.inbound-connections";

  /**
   * Card hold and poll times are both in milliseconds.
   */
  public static final String CONFIG_PLUGIN_CARD_HOLD_TIME_MILLIS = CONFIG_PREFIX + "plugin.card-hold-time-millis";

  public static final String CONFIG_PLUGIN_CARD_POLL_TIME_MILLIS = CONFIG_PREFIX + "plugin.card-poll-time-millis";

  public final static String CONFIG_RELEASE_SHOW_COST = CONFIG_PREFIX + "release.show-cost";

  public final static String CONFIG_RELEASE_LIST_FORMAT = CONFIG_PREFIX + "release.list-format";

  /**
   * When enabled, the login screen prompts the user to select to release documents or proceed
   * with the integration session.
   */
  public static final String CONFIG_LOGIN_SHOW_RELEASE = CONFIG_PREFIX + "login.show-release";

  public final static String CONFIG_ACCOUNTS_INITIAL_TAB = CONFIG_PREFIX + "accounts.initial-tab";

  public final static String CONFIG_EMAIL_PERSONALIZED_SENDER = CONFIG_PREFIX + "email.personalized-sender";

  public final static String CONFIG_HOME_DIRECTORY_PERSONALIZED = CONFIG_PREFIX + "home-directory.personalized";

  /**
   * The destination filepath where the device is to store job-nos for jobs pending
   * in the local job monitor.
   */
  public static final String CONFIG_LOGS_ACTIVE_JOB_IDS = CONFIG_PREFIX + "logs.active-job-ids";

  /**
   * The destination filepath where the device is to store the last job-no used in generated logs.
   */
  public static final String CONFIG_LOGS_LAST_JOB_NO = CONFIG_PREFIX + "logs.last-job-no";

  /**
   * The destination filepath where the device is to store the last log-no used in generated logs.
   */
  public static final String CONFIG_LOGS_LAST_LOG_NO = CONFIG_PREFIX + "logs.last-log-no";

  /**
   * A value used in a log message to differentiate between job-numbers generated on different devices.
   * It should be unique on this PaperCut site, could be an MFD model name for example.
   */
  public final static String CONFIG_LOGS_DEVICE_IDENTIFIER = CONFIG_PREFIX + "logs.device-identifier";

  public static final String CONFIG_LIMIT_REFERENCE_PAPER_SIZE = CONFIG_PREFIX + "limit-reference.paper-size";

  public static final String CONFIG_LIMIT_REFERENCE_DUPLEX = CONFIG_PREFIX + "limit-reference.duplex";

  public static final String CONFIG_LOGIN_JOB_LIMITS = CONFIG_PREFIX + "login.job-limits";

  /**
   * In-progress time and card hold time for login are both in milliseconds.
   */
  public static final String CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS = CONFIG_PREFIX + "login.in-progress-time-millis";

  public static final String CONFIG_LOGIN_CARD_HOLD_TIME_MILLIS = CONFIG_PREFIX + "login.card-hold-time-millis";
}

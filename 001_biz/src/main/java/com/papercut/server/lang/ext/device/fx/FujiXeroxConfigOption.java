/*
 * Enumerates the Fuji Xerox device configuration options, each pairing a dotted configuration key
 * with a flag saying whether its value may be copied to another device. The constructor derives
 * the non-propagate flag as the inverse of that copy flag, so the two can never disagree. Each
 * constant also gets its own initially empty, mutable set of device types, which callers receive
 * by reference.
 */
package com.papercut.server.lang.ext.device.fx;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum FujiXeroxConfigOption implements ExtDeviceConfigOption {

  /**
   * The second argument is the copy flag: FX_UI_HEADER_COLOR passes true, so isSafeToCopy returns
   * true and isNonPropagate false, while FX_LOGS_LAST_LOG_NO passes false and gets the reverse.
   */
  FX_UI_CONNECTION_CHECK_TIMEOUT_MILLIS("ui.connection-check-timeout-millis", true), 

  FX_UI_HEADER_COLOR("ui.header-color", true), FX_UI_HEADER_TEXT_COLOR("ui.header-text-color", true),
  FX_UI_INITIAL_SCREEN("ui.initial-screen", true), FX_LOGS_ACTIVE_JOB_IDS("logs.active-job-ids", false),
  FX_LOGS_LAST_JOB_ID("logs.last-job-no", false), FX_LOGS_LAST_LOG_NO("logs.last-log-no", false),
  FX_LOGS_DEVICE_IDENTIFIER("logs.device-identifier", false), FX_INSTALLED_PLUGIN_ID("installed-plugin-id", false),
  FX_FORCE_CONFIGURE_AUTHENTICATION("force-configure-authentication", false),
  FX_FORCE_INSTALL_PLUGINS("force-install-plugins", false), FX_FORCE_INSTALL_REBOOT("force-install-reboot", false),
  FX_FORCE_INSTALL_SERVICES("force-install-services", false),
  FX_FORCE_UNINSTALL_PLUGINS("force-uninstall-plugins", false), FX_INTEGRATION_ENABLED("integration.enabled", false),
  FX_SET_AUTHENTICATION_MODE_ENABLED("set-authentication-mode-enabled", false),
  FX_UI_CONSOLE_ENABLED("ui.console-enabled", false), FX_UI_DEBUG_ENABLED("ui.debug-enabled", false),
  FX_UI_FORCE_DEVICE_URL("ui.force-device-url", false), FX_UI_LOCK_INPUT("ui.lock-input", false),
  FX_FORCE_DEVICE_LOGIN_TRIES("force-device-login-tries", true),
  FX_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS("force-device-login-tries-sleep-secs", true),
  FX_EMAIL_PERSONALIZED_SENDER("email.personalized-sender", true),
  FX_HOME_DIRECTORY_PERSONALIZED("home-directory.personalized", true),
  FX_PLUGIN_LOG_SYSLOG_SERVER("plugin.log-syslog-server", true),
  FX_PLUGIN_INBOUND_CONNECTIONS("plugin.inbound-connections", true),
  FX_PLUGIN_LOG_APP_SERVER_FREQUENCY("plugin.log-app-server-frequency", true),
  FX_PLUGIN_LOG_FILE_ENABLED("plugin.log-file-enabled", true),
  FX_PLUGIN_LOG_FILE_MAX_NUMBER("plugin.log-file-max-number", true),
  FX_PLUGIN_CARD_HOLD_TIME_MILLIS("plugin.card-hold-time-millis", true),
  FX_PLUGIN_CARD_POLL_TIME_MILLIS("plugin.card-poll-time-millis", true),
  FX_LOGIN_IN_PROGRESS_TIME_MILLIS("login.in-progress-time-millis", true),
  FX_LOGIN_CARD_HOLD_TIME_MILLIS("login.card-hold-time-millis", true),
  FX_LOGIN_JOB_LIMITS("login.job-limits", true), FX_UI_STATUSBAR_ENABLED("ui.statusbar-enabled", true),
  FX_UI_TOOLBAR_ENABLED("ui.toolbar-enabled", true),
  FX_DEVICE_PLATFORM_GENERATION("device-platform-generation", false),
  ;

  private final String key;
  private final boolean safeToCopy;
  private final boolean nonPropagate;
  /**
   * This set starts empty for every constant and nothing in this enum fills it, so any entries
   * come from callers changing the returned set. Because enum constants are singletons, such
   * changes are seen everywhere the constant is used.
   */
  private final Set<String> deviceTypes;

  private FujiXeroxConfigOption(String key, boolean safeToCopy) {
    this.key = key;
    this.safeToCopy = safeToCopy;
    // This is stored as its own field but is always the negation of safeToCopy, fixed at
    // construction.
    this.nonPropagate = !safeToCopy;
    this.deviceTypes = new HashSet<String>();
  }

  @Override
  public String getKey() {
    return this.key;
  }

  public boolean isSafeToCopy() {
    return this.safeToCopy;
  }

  public boolean isNonPropagate() {
    return this.nonPropagate;
  }

  public Set<String> getDeviceTypes() {
    return this.deviceTypes;
  }
}

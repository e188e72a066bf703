package biz.brarorex.pcng.ext.device.sharp;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

/**
 * Each option maps to its config key string. Every constant passes safeToCopy as true, so no
 * option is currently marked non-propagating.
 */
public enum SharpConfigOption implements ExtDeviceConfigOption {
  /**
   * A job is expected to take no more than this time to run on the device.
   */
  MAX_JOB_SECONDS("max-expected-job-time-secs", true),
  /**
   * Maximum idle time before a session times out.
   */
  SESSION_TIMEOUT_SECS("timeout.session.secs", true),
  /**
   * If this timeout is reached after jobs are held, all held jobs are committed without displaying the
   * hold/release/delete choice screen.
   */
  FORCE_COMMIT_SECS("timeout.force-commit.secs", true),
  /**
   * If this is true then multiple pending (held) jobs are not allowed as input to a common hold group, and the user is
   * instead prompted to hold, release, or delete each group of jobs.
   */
  DENY_MULTIPLE_JOBS("deny-multiple-jobs", true),
  /**
   * If this is true then correct card reader but unknown card user is rejected immediately with an access denied icon.
   */
  ACL_DENY_ACCESS("acl-deny-access", true),
  /**
   * Page counts are multiplied by this amount.
   */
  PAGE_COUNT_MULTIPLIER("page-count-multiplier", true),
  /**
   * If this is true then the welcome message is shown at the start of a session.
   */
  SHOW_WELCOME("show-welcome", true),
  /**
   * If this is true then the device displays the card login button when a session starts.
   */
  START_WITH_CARD("start-with-card", true),
  /**
   * If this is false then USB printing is denied even if user is otherwise allowed to print on the device.
   */
  ALLOW_USB_PRINT_FOR_RESTRICTED("allow-usb-print-for-restricted-users", true),
  /**
   * If this is set then restricted users are allowed to print on the device.
   */
  ALLOW_ON_DEVICE_PRINT_FOR_RESTRICTED("allow-on-device-print-for-restricted-users", true),
  /**
   * If this is set then the device must use the newly created summarized jobs for limiting.
   */
  CREATE_LIMIT_JOBS("create-limit-jobs", true),
  /**
   * If this is set then account selection screens display favorites page first, rather than standard accounts page.
   */
  ACCOUNTS_INITIAL_TAB2("accounts-initial-tab", true),
  /**
   * If 1byte-keyboard is true then the device expects to reuse it's internal standard local keyboard.
   */
  ONE_BYTE_KEYBOARD("1byte-keyboard", true),
  /**
   * If this is true then a number pad is shown for ID entry.
   */
  ID_NUMBER_PAD("id.number-pad", true),
  /**
   * If this is true then a number pad is shown for PIN entry.
   */
  PIN_NUMBER_PAD("pin.number-pad", true),
  OFFLINE_AWAKE_INTERVAL_MINS("offline-awake-interval-minutes", true),
  DUPLICATE_AUTHORIZE_SECS("duplicate-authorize-secs", true),
  /**
   * When scanning, the specific OSA Application mapping to load up.
   */
  SCAN_APP_NO("scan.app-no", true),
  /**
   * Optionally filter (by default show all) which card functions are allowed on device. This is a comma separated
   * string of 'PRINT', 'COPY', or 'SCAN'.
   */
  DEVICE_FUNCTIONS_ON_LOGIN("device-functions-on-login", true),
  /**
   * Card numbers from the reader do not end in a NEWLINE code.
   */
  CARD_NUMBER_NOT_ENDING_WITH_NEWLINE("card-number-not-ending-with-newline", true),
  LOGIN_TIMEOUT("timeout.login.secs", true),
  /**
   * if this is set true then the 'direct-to-app' mode for integrated scanning is used.
   */
  APP_TO_HOME("app-to-home", true),
  /**
   * Sharp native card reader authentication.
   */
  SECURITY_NATIVE_USER_AUTHENTICATION("security.native-user-authentication", true),
  /**
   * This ends the constant list. Add new options above it, each followed by a comma.
   */
  ;

  private final String key;
  private final boolean safeToCopy;
  private final boolean nonPropagate;
  private final Set<String> deviceTypes;

  private SharpConfigOption(final String key, final boolean safeToCopy) {
    this.key = key;
    this.safeToCopy = safeToCopy;
    // nonPropagate is always the inverse of safeToCopy, so the two flags cannot be set
    // independently.
    this.nonPropagate = !safeToCopy;
    // The set starts empty for every option and is shared program-wide for as long as the enum is
    // loaded.
    this.deviceTypes = new HashSet<>();
  }

  @Override
  public String getKey() {
    return key;
  }

  public boolean isSafeToCopy() {
    return safeToCopy;
  }

  public boolean isNonPropagate() {
    return nonPropagate;
  }

  /**
   * Returns the live set, not a copy. Enum constants are singletons, so anything one caller adds
   * is seen by every later caller of this option.
   */
  public Set<String> getDeviceTypes() {
    return deviceTypes;
  }
}

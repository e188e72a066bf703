/*
 * Lists per-device configuration keys, each flagged as safe to copy to other devices or not.
 * nonPropagate is always the inverse of safeToCopy, and each constant carries its own device-type
 * set, which starts empty.
 */
package biz.brarorex.pcng.ext.device.brother;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public enum BrotherConfigOption implements ExtDeviceConfigOption {

  LIMIT_REFERENCE_QUOTA_DUPLEX("limit-reference.quota.duplex", true),
  LIMIT_REFERENCE_QUOTA_PAPER_SIZE("limit-reference.quota.paper-size", true),
  LIMIT_REFERENCE_QUOTA_GRAYSCALE("limit-reference.quota.grayscale", true),
  RECEIVED_LOGS("received-logs", false),
  MAXIMUM_ACCOUNTS_LIST("maximum-accounts-list", false),
  ACCOUNTS_SEARCH_AT("accounts-search-at", false),
  LAST_USER("last-user", false),
  LAST_ACCOUNT_ID("last-account-id", false),
  SCREEN_TIMEOUT_SECS("screen-timeout-secs", true),
  ALLOW_WEBAPP_ACCESS("allow-webapp-access", true);

  private final String key;
  private final boolean safeToCopy;
  private final boolean nonPropagate;
  private final Set<String> deviceTypes;

  BrotherConfigOption(String key, boolean safeToCopy) {
    this.key = key;
    this.safeToCopy = safeToCopy;
    // Derived rather than passed in, so the two flags can never agree. For example, RECEIVED_LOGS
    // has safeToCopy false and therefore nonPropagate true.
    this.nonPropagate = !safeToCopy;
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

  @SuppressWarnings("unused")
  public Set<String> getDeviceTypes() {
    return deviceTypes;
  }
}

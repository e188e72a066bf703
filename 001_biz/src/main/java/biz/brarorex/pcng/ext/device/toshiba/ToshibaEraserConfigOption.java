/*
 * Defines the eraser device type's configuration options, each with a string key and a copy flag.
 * The single constructor makes nonPropagate the inverse of safeToCopy, so the three sheet counters
 * do not propagate while the secure-odca, port and polling options are copyable.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum ToshibaEraserConfigOption implements ExtDeviceConfigOption {
  ERASER_SECURE_ODCA("eraser.secure-odca", true),
  ERASER_PORT_NUM("eraser.port-num", true),
  ERASER_ERASED("eraser.num-erased-sheets", false),
  ERASER_REJECTED("eraser.num-rejected-sheets", false),
  ERASER_REUSED("eraser.num-reused-sheets", false),
  ERASER_POLLING_PERIOD_SECONDS("eraser.polling-period-seconds", true);

  private final String key;
  private final boolean safeToCopy;
  private final boolean nonPropagate;
  private final Set<String> deviceTypes;

  ToshibaEraserConfigOption(String key, boolean safeToCopy) {
    this.key = key;
    this.safeToCopy = safeToCopy;
    this.nonPropagate = !safeToCopy;
    // Each constant owns one mutable set, and getDeviceTypes returns that same instance, so
    // changes made through it stay on the constant.
    this.deviceTypes = new HashSet<>();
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

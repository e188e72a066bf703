/*
 * Wraps upgrade parameters and caches their device id; the no-argument constructor leaves both
 * null.
 */
package biz.brarorex.pcng.service.device.upgrade;

public class DeviceUpgradeRequest {
  private final Long deviceId;
  private final DeviceUpgradeRequestParams params;

  public DeviceUpgradeRequest() {
    this.params = null;
    this.deviceId = null;
  }

  public DeviceUpgradeRequest(final DeviceUpgradeRequestParams params) {
    this.params = params;
    // Reads the id from params, so passing null params throws NullPointerException.
    this.deviceId = params.getDeviceId();
  }

  public Long getDeviceId() {
    return deviceId;
  }

  public DeviceUpgradeRequestParams getParams() {
    return params;
  }
}

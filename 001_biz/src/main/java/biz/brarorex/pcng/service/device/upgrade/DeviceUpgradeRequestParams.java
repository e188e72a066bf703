/*
 * Holds the device id, site server UUID and upgrade device type for one upgrade. Jackson
 * serializes it through its fields rather than its getters, and it carries a "type" property
 * holding the type name.
 */
package biz.brarorex.pcng.service.device.upgrade;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.validation.constraints.NotNull;

import java.util.StringJoiner;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public class DeviceUpgradeRequestParams {
  /**
   * These null checks apply only when a Bean Validation validator runs; nothing in this class
   * enforces them.
   */
  @NotNull
  private final Long deviceId;

  @NotNull
  private final String siteServerUuid;

  @NotNull
  private final String upgradeDeviceType;

  public DeviceUpgradeRequestParams() {
    this(null, null, null);
  }

  public DeviceUpgradeRequestParams(
      final Long deviceId, final String siteServerUuid, final String upgradeDeviceType) {
    this.deviceId = deviceId;
    this.siteServerUuid = siteServerUuid;
    this.upgradeDeviceType = upgradeDeviceType;
  }

  public Long getDeviceId() {
    return deviceId;
  }

  public String getUpgradeDeviceType() {
    return upgradeDeviceType;
  }

  /**
   * For id 7, UUID "abc" and type "x" this gives [7,abc,x]; any null part appears as "null".
   */
  @Override
  public String toString() {
    return new StringJoiner(",", "[", "]")
        .add(String.valueOf(deviceId))
        .add(siteServerUuid)
        .add(upgradeDeviceType)
        .toString();
  }
}

/*
 * Immutable holder of the inputs for automatic setup of one device: type, name, address, admin
 * credentials, an optional site server UUID and whether an existing device may be reconfigured.
 * The short constructor fixes the last two to null and false, and the long one takes them as
 * arguments.
 */
package biz.brarorex.pcng.service.device.autosetup;

import java.util.StringJoiner;

import javax.annotation.Nullable;

public class AutoSetupParams {
  private final String deviceType;
  private final String deviceName;
  private final String hostnameOrIp;
  private final String adminUsername;
  private final String adminPassword;

  @Nullable
  private final String siteServerUuid;

  private final boolean allowsReconfiguration;

  /**
   * Used when no site server is involved and an existing device must not be reconfigured.
   */
  public AutoSetupParams(
          final String deviceType,
          final String deviceName,
          final String hostnameOrIp,
          final String adminUsername,
          final String adminPassword) {

    this.deviceType = deviceType;
    this.deviceName = deviceName;
    this.hostnameOrIp = hostnameOrIp;
    this.adminUsername = adminUsername;
    this.adminPassword = adminPassword;

    this.siteServerUuid = null;
    this.allowsReconfiguration = false;
  }

  public AutoSetupParams(
          final String deviceType,
          final String deviceName,
          final String hostnameOrIp,
          final String adminUsername,
          final String adminPassword,
          final @Nullable String siteServerUuid,
          final boolean allowsReconfiguration) {

    this.deviceType = deviceType;
    this.deviceName = deviceName;
    this.hostnameOrIp = hostnameOrIp;
    this.adminUsername = adminUsername;
    this.adminPassword = adminPassword;
    this.siteServerUuid = siteServerUuid;
    this.allowsReconfiguration = allowsReconfiguration;
  }

  public String getDeviceType() {
    return deviceType;
  }

  /**
   * The type is given by its display name, e.g. "Sharp OSA".
   */
  public String getDeviceDisplayName() {
    // Returns the same field as getDeviceType, so both getters always agree.
    return deviceType;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getHostnameOrIp() {
    return hostnameOrIp;
  }

  public String getAdminUsername() {
    return adminUsername;
  }

  public String getAdminPassword() {
    return adminPassword;
  }

  @Nullable
  public String getSiteServerUuid() {
    return siteServerUuid;
  }

  @Override
  public String toString() {
    // Admin credentials and the reconfiguration flag are left out, and a null site server UUID is
    // written as the text null, e.g. [Sharp OSA,Lobby,host1,null].
    return new StringJoiner(",", "[", "]")
            .add(deviceType)
            .add(deviceName)
            .add(hostnameOrIp)
            .add(siteServerUuid)
            .toString();
  }

  public boolean isAllowsReconfiguration() {
    return allowsReconfiguration;
  }

  /**
   * Same flag as isAllowsReconfiguration, under a get-prefixed name.
   */
  public boolean getAllowsReconfiguration() {
    return allowsReconfiguration;
  }
}

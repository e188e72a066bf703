/*
 * Extends the auto-setup inputs with three flags that say whether the release, scan and home app
 * icons are shown. The constructors either build from raw values, with or without a site server,
 * or wrap an existing AutoSetupParams; the CSV batch builder uses the wrapping form for its two
 * Sharp types. The flags are read through paired is- and get-prefixed getters that return the same
 * values.
 */
package biz.brarorex.pcng.service.device.autosetup.sharp;

import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;

import java.util.StringJoiner;

import javax.annotation.Nullable;

public class SharpAutoSetupParams extends AutoSetupParams {
  private final boolean showReleaseAppIcon;
  private final boolean showScanAppIcon;
  private final boolean showHomeAppIcon;

  /**
   * Goes through the short base constructor, so the site server UUID is null and reconfiguration
   * is not allowed, unlike the form below.
   */
  public SharpAutoSetupParams(
          String deviceType,
          String deviceName,
          String hostnameOrIp,
          String adminUsername,
          String adminPassword,
          boolean showReleaseAppIcon,
          boolean showScanAppIcon,
          boolean showHomeAppIcon
  ) {
    super(deviceType, deviceName, hostnameOrIp, adminUsername, adminPassword);
    this.showReleaseAppIcon = showReleaseAppIcon;
    this.showScanAppIcon = showScanAppIcon;
    this.showHomeAppIcon = showHomeAppIcon;
  }

  /**
   * Main form: display name of the device type, the site server UUID (null when not hosted on a
   * site server) and the three icon flags. Reconfiguration of an existing device is allowed, as the
   * device itself re-runs auto-setup under its own name.
   */
  public SharpAutoSetupParams(
          String deviceDisplayName,
          String deviceName,
          String hostnameOrIp,
          String adminUsername,
          String adminPassword,
          @Nullable String siteServerUuid,
          boolean showReleaseAppIcon,
          boolean showScanAppIcon,
          boolean showHomeAppIcon
  ) {
    super(deviceDisplayName, deviceName, hostnameOrIp, adminUsername, adminPassword, siteServerUuid, true);
    this.showReleaseAppIcon = showReleaseAppIcon;
    this.showScanAppIcon = showScanAppIcon;
    this.showHomeAppIcon = showHomeAppIcon;
  }

  /**
   * Takes all fields of baseParams, its site server UUID and reconfiguration flag included.
   */
  public SharpAutoSetupParams(
          AutoSetupParams baseParams,
          boolean showReleaseAppIcon,
          boolean showScanAppIcon,
          boolean showHomeAppIcon
  ) {
    // The display name travels through getDeviceType, since the base class keeps it in that field.
    super(
            baseParams.getDeviceType(),
            baseParams.getDeviceName(),
            baseParams.getHostnameOrIp(),
            baseParams.getAdminUsername(),
            baseParams.getAdminPassword(),
            baseParams.getSiteServerUuid(),
            baseParams.isAllowsReconfiguration()
    );
    this.showReleaseAppIcon = showReleaseAppIcon;
    this.showScanAppIcon = showScanAppIcon;
    this.showHomeAppIcon = showHomeAppIcon;
  }

  public boolean isShowReleaseAppIcon() {
    return showReleaseAppIcon;
  }

  public boolean isShowScanAppIcon() {
    return showScanAppIcon;
  }

  public boolean isShowHomeAppIcon() {
    return showHomeAppIcon;
  }

  /**
   * The get-prefixed getters duplicate the is-prefixed ones above.
   */
  public boolean getShowReleaseAppIcon() {
    return showReleaseAppIcon;
  }

  public boolean getShowScanAppIcon() {
    return showScanAppIcon;
  }

  public boolean getShowHomeAppIcon() {
    return showHomeAppIcon;
  }

  @Override
  public String toString() {
    // The base string is nested as the first element, so the result has inner brackets, e.g.
    // [[Sharp OSA,Lobby,host1,null],showScan=true,showRelease=true,showHome=true]; scan comes
    // before release here, unlike the constructor order.
    return new StringJoiner(",", "[", "]")
            .add(super.toString())
            .add("showScan=" + showScanAppIcon)
            .add("showRelease=" + showReleaseAppIcon)
            .add("showHome=" + showHomeAppIcon)
            .toString();
  }
}

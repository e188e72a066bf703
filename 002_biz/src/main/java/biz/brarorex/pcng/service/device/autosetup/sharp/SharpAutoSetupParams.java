package biz.brarorex.pcng.service.device.autosetup.sharp;

import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;

import java.util.StringJoiner;

public class SharpAutoSetupParams extends AutoSetupParams {
  private final boolean showReleaseAppIcon;
  private final boolean showScanAppIcon;
  private final boolean showHomeAppIcon;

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
   * Takes only the five core fields from baseParams, passing them to the short base constructor.
   */
  public SharpAutoSetupParams(
          AutoSetupParams baseParams,
          boolean showReleaseAppIcon,
          boolean showScanAppIcon,
          boolean showHomeAppIcon
  ) {
    super(
            baseParams.getDeviceType(),
            baseParams.getDeviceName(),
            baseParams.getHostnameOrIp(),
            baseParams.getAdminUsername(),
            baseParams.getAdminPassword()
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

  @Override
  public String toString() {
    // Wraps the base string, e.g.
    // [[type,name,host,null],showScan=true,showRelease=true,showHome=true]; note scan comes before
    // release.
    return new StringJoiner(",", "[", "]")
            .add(super.toString())
            .add("showScan=" + showScanAppIcon)
            .add("showRelease=" + showReleaseAppIcon)
            .add("showHome=" + showHomeAppIcon)
            .toString();
  }
}

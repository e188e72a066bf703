/*
 * Holds two firmware version numbers fixed at construction and renders them as a dotted string,
 * which toString repeats alongside the raw numbers.
 */
package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

import biz.brarorex.pcng.util.ObjectUtils;

public class AuditResponse {

  private final int _firmwareVersionMajor;
  private final int _firmwareVersionMinor;

  public AuditResponse(int firmwareVersionMajor, int firmwareVersionMinor) {
    _firmwareVersionMajor = firmwareVersionMajor;
    _firmwareVersionMinor = firmwareVersionMinor;
  }

  public int getFirmwareVersionMajor() {
    return _firmwareVersionMajor;
  }

  public int getFirmwareVersionMinor() {
    return _firmwareVersionMinor;
  }

  /**
   * Joins the numbers with a dot and no padding: major 1 and minor 13 give "1.13", and minor 5
   * gives "1.5".
   */
  public String getFormattedFirmwareVersion() {
    return _firmwareVersionMajor + "." + _firmwareVersionMinor;
  }

  @Override
  public String toString() {
    return ObjectUtils.createToStringBuilder(this)
        .append("firmware-major", _firmwareVersionMajor)
        .append("firmware-minor", _firmwareVersionMinor)
        .append("firmware", getFormattedFirmwareVersion())
        .toString();
  }
}

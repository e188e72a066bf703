/*
 * Panel layouts whose toString gives the lowercase name; for example, LCD5LINE becomes lcd5line.
 */
package biz.brarorex.pcng.ext.device.brother;

public enum DevScreenType {
  TOUCHPANEL,
  LCD5LINE,
  LCDWIDE,
  BASELINE;

  @Override
  public String toString() {
    String name = super.toString();
    return name.toLowerCase();
  }
}

/*
 * Maps each version string to a fixed width and height, with lookup by version.
 */
package biz.brarorex.pcng.ext.device.hp;

public enum Windjammer {
  WJ_15("WJ1.5", 800, 600),
  WJ_21("WJ2.1", 640, 240),
  WJ_26("WJ2.6", 800, 300),
  WJ_27("WJ2.7", 480, 272);

  public final String version;
  public final int width;
  public final int height;

  Windjammer(final String version, final int width, final int height) {
    this.version = version;
    this.width = width;
    this.height = height;
  }

  public static Windjammer fromVersion(final String version) {
    for (final var value : Windjammer.values()) {
      // The match is exact and case-sensitive, so "wj2.7" or a null version matches nothing and
      // falls through to the default.
      if (value.version.equals(version)) {
        return value;
      }
    }
    // Unknown versions default to Windjammer 2.6
    return Windjammer.WJ_26;
  }
}

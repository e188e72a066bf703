/*
 * Links each color mode string used by the device scan service to a server ColorModeEnum value.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.server.lang.scan.ColorModeEnum;

import javax.annotation.Nullable;

public enum STColorMode {
  FULL_COLOR("FullColor", ColorModeEnum.COLOR),
  GRAYSCALE("Grayscale", ColorModeEnum.GRAYSCALE),
  BLACK_AND_WHITE("BlackAndWhite", ColorModeEnum.BLACK_AND_WHITE);

  final String colorModeValue;

  private final ColorModeEnum colorModeEnum;

  STColorMode(String colorMode, ColorModeEnum colorModeEnum) {
    colorModeValue = colorMode;
    this.colorModeEnum = colorModeEnum;
  }

  @Nullable
  static STColorMode colorModeOf(final String input) {

    // Linear, case-sensitive match on the string; unknown or null input returns null.
    for (STColorMode colorMode : values()) {
      if (colorMode.colorModeValue.equals(input)) {
        return colorMode;
      }
    }

    return null;
  }

  ColorModeEnum mappedEnum() {
    return this.colorModeEnum;
  }

}

/*
 * Links each device color-mode string to the server's ColorModeEnum. colorModeOf returns the
 * constant whose string equals the input exactly, with case counted. It returns null when nothing
 * matches, null input included. mappedEnum then supplies the server value, for example "Grayscale"
 * becomes GRAYSCALE.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.server.lang.scan.ColorModeEnum;

import javax.annotation.Nullable;

public enum STColorMode
{
	FULL_COLOR("FullColor", ColorModeEnum.COLOR),
	GRAYSCALE("Grayscale", ColorModeEnum.GRAYSCALE),
	BLACK_AND_WHITE("BlackAndWhite", ColorModeEnum.BLACK_AND_WHITE);

	final String colorModeValue;
	private final ColorModeEnum colorModeEnum;

	STColorMode(String colorModeValue, ColorModeEnum colorModeEnum) {
		this.colorModeValue = colorModeValue;
		this.colorModeEnum = colorModeEnum;
	}

	@Nullable
	static STColorMode colorModeOf(String input) {
		for (STColorMode colorMode : STColorMode.values()) {
			if (colorMode.colorModeValue.equals(input)) {
				return colorMode;
			}
		}
		return null;
	}

	ColorModeEnum mappedEnum() {
		return colorModeEnum;
	}
}

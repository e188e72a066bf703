/*
 * Maps the config keys LOW, MEDIUM and HIGH to compression levels. The static block indexes every
 * constant by its key after the constants exist. findByKey is therefore an exact, case-sensitive
 * map lookup that returns null for unknown keys: "MEDIUM" gives MediumCompression, while "medium"
 * gives null.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import java.util.HashMap;
import java.util.Map;

public enum STCompressionQuality
{
	LowCompression("LOW"),
	MediumCompression("MEDIUM"),
	HighCompression("HIGH");

	private final String compressionConfigKeySetting;
	private static final Map<String, STCompressionQuality> map;

	static {
		map = new HashMap<>();
		for (STCompressionQuality c :  STCompressionQuality.values()) {
			map.put(c.compressionConfigKeySetting, c);
		}
	}

	STCompressionQuality(String compressionConfigKeySetting) {
		this.compressionConfigKeySetting = compressionConfigKeySetting;
	}

	public String getCompressionConfigSetting() {
		return compressionConfigKeySetting;
	}

	public static STCompressionQuality findByKey(String compressionConfigKeySetting) {
		return map.get(compressionConfigKeySetting);
	}
}

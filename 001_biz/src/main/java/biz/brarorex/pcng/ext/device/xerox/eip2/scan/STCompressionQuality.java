/*
 * Maps the upper-case configuration keys LOW, MEDIUM and HIGH to compression levels and back. A
 * static map is built once when the class loads, keyed by each constant's key, and it serves every
 * lookup by key.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import java.util.HashMap;
import java.util.Map;

public enum STCompressionQuality {

    LowCompression("LOW"),

    MediumCompression("MEDIUM"),

    HighCompression("HIGH");

    private final String compressionConfigKeySetting;

    STCompressionQuality(final String compressionConfigKeySetting) {
        this.compressionConfigKeySetting = compressionConfigKeySetting;
    }

    public String getCompressionConfigSetting() {
        return compressionConfigKeySetting;
    }

    private static final Map<String, STCompressionQuality> map = new HashMap<>();

    static {
        for (STCompressionQuality c : STCompressionQuality.values()) {
            map.put(c.compressionConfigKeySetting, c);
        }
    }

    /**
     * Exact, case-sensitive lookup: an unknown key, or null, gives null rather than an exception.
     */
    public static STCompressionQuality findByKey(final String compressionConfigKeySetting) {
        return map.get(compressionConfigKeySetting);
    }

}

/*
 * Lists the eraser settings as device config options, each with a key and a flag saying whether
 * its value may be copied to another device. The nonPropagate flag is always the inverse of that
 * copy flag.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum ToshibaEraserConfigOption implements ExtDeviceConfigOption {
    ERASER_SECURE_ODCA("eraser.secure-odca", true),
    ERASER_PORT_NUM("eraser.port-num", true),
    ERASER_ERASED("eraser.num-erased-sheets", false),
    ERASER_REJECTED("eraser.num-rejected-sheets", false),
    ERASER_REUSED("eraser.num-reused-sheets", false),
    ERASER_POLLING_PERIOD_SECONDS("eraser.polling-period-seconds", true);

    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    ToshibaEraserConfigOption(String key, boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        // Follows from the copy flag, so the three sheet-count options are the only nonPropagate
        // ones.
        this.nonPropagate = !safeToCopy;
        // Each constant gets its own empty mutable set. getDeviceTypes returns this same instance,
        // so changes made through it are seen by every user of the constant.
        this.deviceTypes = new HashSet<>();
    }

    @Override
    public String getKey() {
        return key;
    }

    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    public boolean isNonPropagate() {
        return nonPropagate;
    }

    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}

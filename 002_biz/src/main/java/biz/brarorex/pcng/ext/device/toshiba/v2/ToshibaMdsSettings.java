/*
 * Describes a device's MDS setting in one of three states (enabled, disabled or unsupported) plus
 * a display visualization flag. The public constructor can only produce enabled or disabled.
 * Unsupported comes solely from the unsupported factory, which also clears the visualization flag.
 * isSupported is true for both enabled and disabled, while isEnabled is true only for enabled, and
 * equality and hashing cover both fields.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import java.util.Objects;

public class ToshibaMdsSettings {

    private enum ToshibaMdsSupport {
        ENABLED, DISABLED, UNSUPPORTED
    };

    private final ToshibaMdsSupport support;
    private final boolean displayVisualization;

    /**
     * Private, so callers choose the state only through the boolean constructor or unsupported().
     */
    private ToshibaMdsSettings(ToshibaMdsSupport support, boolean displayVisualization) {
        this.support = support;
        this.displayVisualization = displayVisualization;
    }

    public ToshibaMdsSettings(boolean enabled, boolean displayVisualization) {
        this(enabled ? ToshibaMdsSupport.ENABLED : ToshibaMdsSupport.DISABLED, displayVisualization);
    }

    public boolean isSupported() {
        return support != ToshibaMdsSupport.UNSUPPORTED;
    }

    public boolean isEnabled() {
        return support == ToshibaMdsSupport.ENABLED;
    }

    public boolean isDisplayVisualization() {
        return displayVisualization;
    }

    /**
     * The only way to reach UNSUPPORTED; the visualization flag is false in that state.
     */
    public static ToshibaMdsSettings unsupported() {
        return new ToshibaMdsSettings(ToshibaMdsSupport.UNSUPPORTED, false);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + Objects.hashCode(this.support);
        hash = 89 * hash + (this.displayVisualization ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ToshibaMdsSettings other = (ToshibaMdsSettings) obj;
        if (this.displayVisualization != other.displayVisualization) {
            return false;
        }
        if (this.support != other.support) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ToshibaMdsSettings{support=" + support + ", displayVisualization=" + displayVisualization + '}';
    }

}

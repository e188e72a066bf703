/*
 * Immutable value holding a three-state support flag and a displayVisualization flag. The public
 * constructor can only produce ENABLED or DISABLED. UNSUPPORTED is reachable only through
 * unsupported(), which also forces displayVisualization to false.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import java.util.Objects;

/**
 * An immutable value class for Toshiba MDS settings.
 */
public class ToshibaMdsSettings {

    /**
     * Three states let isSupported and isEnabled differ: DISABLED is supported but not enabled,
     * while UNSUPPORTED is neither.
     */
    private enum ToshibaMdsSupport {
        ENABLED,
        DISABLED,
        UNSUPPORTED
    }

    private final ToshibaMdsSupport support;
    private final boolean displayVisualization;

    private ToshibaMdsSettings(final ToshibaMdsSupport support, final boolean displayVisualization) {
        this.support = support;
        this.displayVisualization = displayVisualization;
    }

    public ToshibaMdsSettings(final boolean enabled, final boolean displayVisualization) {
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
     * Shares no instance: each call builds a new object, which compares equal to any other
     * unsupported() result.
     */
    public static ToshibaMdsSettings unsupported() {
        return new ToshibaMdsSettings(ToshibaMdsSupport.UNSUPPORTED, false);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Mixes the same two fields that equals compares, support first and then the flag as 1 or
        // 0.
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
        return this.support == other.support;
    }

    @Override
    public String toString() {
        return "ToshibaMdsSettings{" + "support=" + support + ", displayVisualization=" + 
                displayVisualization + '}';
    }
}

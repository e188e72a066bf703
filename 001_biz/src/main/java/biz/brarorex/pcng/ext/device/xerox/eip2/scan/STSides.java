/*
 * Lists the sides values a device may report, each with a flag saying whether scanning supports it
 * and the PaperCut duplex mode it implies. The factory writes only OneSided and TwoSided, both
 * flagged as supported.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.server.lang.scan.DuplexModeEnum;

import javax.annotation.Nullable;

@SuppressWarnings("unused")
public enum STSides {

    ONE_SIDED("OneSided", true, DuplexModeEnum.DISABLED),

    TWO_SIDED_LONG_EDGE("TwoSidedLongEdge", false, DuplexModeEnum.ENABLED),

    TWO_SIDED_SHORT_EDGE("TwoSidedShortEdge", false, DuplexModeEnum.ENABLED),

    TWO_SIDED("TwoSided", true, DuplexModeEnum.ENABLED),

    SECOND_SIDE_ROTATION("SecondSideRotation", true, DuplexModeEnum.ENABLED),

    NOT_IMPLEMENTED("NotImplemented", false, DuplexModeEnum.DISABLED);

    final String sidesValue;
    /**
     * Only OneSided, TwoSided and SecondSideRotation are true; the long- and short-edge two-sided
     * values and NotImplemented are false.
     */
    final boolean supportedByScanning;
    private final DuplexModeEnum duplexModeEnum;

    STSides(final String sidesValue, final boolean supportedByScanning, final DuplexModeEnum duplexModeEnum) {
        this.sidesValue = sidesValue;
        this.supportedByScanning = supportedByScanning;
        this.duplexModeEnum = duplexModeEnum;
    }

    /**
     * Returns the first constant whose string equals the input exactly, or null; for example
     * "TwoSided" gives TWO_SIDED, whose mapped duplex mode is ENABLED.
     */
    @Nullable
    static STSides sidesOf(final String input) {

        for (final STSides sides : values()) {

            if (sides.sidesValue.equals(input)) {

                return sides;
            }
        }

        return null;
    }

    DuplexModeEnum mappedEnum() {
        return duplexModeEnum;
    }
}

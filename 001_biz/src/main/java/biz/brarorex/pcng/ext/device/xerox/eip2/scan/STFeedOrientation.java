/*
 * Translates a device feed-orientation string into a constant and exposes the matching PaperCut
 * orientation: long edge first maps to portrait, short edge first to landscape.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.server.lang.scan.OrientationEnum;

import javax.annotation.Nullable;

public enum STFeedOrientation {

    LONG_EDGE_FIRST("LongEdgeFirst", OrientationEnum.PORTRAIT),

    SHORT_EDGE_FIRST("ShortEdgeFirst", OrientationEnum.LANDSCAPE);

    private final String orientationValue;

    private final OrientationEnum orientationEnum;

    STFeedOrientation(final String orientationValue, final OrientationEnum orientationEnum) {

        this.orientationValue = orientationValue;
        this.orientationEnum = orientationEnum;
    }

    /**
     * Checks every constant with a case-sensitive equals; for example "ShortEdgeFirst" returns
     * SHORT_EDGE_FIRST, while "shortedgefirst" or null returns null.
     */
    @Nullable
    static STFeedOrientation orientationOf(final String input) {

        for (final STFeedOrientation orientation : values()) {

            if (orientation.orientationValue.equals(input)) {

                return orientation;
            }
        }

        return null;
    }

    OrientationEnum mappedEnum() {
        return orientationEnum;
    }
}

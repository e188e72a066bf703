/*
 * Links each resolution string of the form width x height to a PaperCut DPI value, so a device
 * string can be turned into a constant and then into its DPI.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.server.lang.scan.DPIEnum;

import javax.annotation.Nullable;

public enum STResolutionType {

    RES_100_100("100x100", DPIEnum._100),

    RES_200_200("200x200", DPIEnum._200),

    RES_300_300("300x300", DPIEnum._300),

    RES_400_400("400x400", DPIEnum._400),

    RES_600_600("600x600", DPIEnum._600);

    final String resolution;

    private final DPIEnum dpiEnum;

    STResolutionType(final String resolution, final DPIEnum dpiEnum) {
        this.resolution = resolution;
        this.dpiEnum = dpiEnum;
    }

    /**
     * Linear, case-sensitive match: "300x300" gives RES_300_300, whose mappedEnum is _300, and any
     * string not listed, such as "250x250", gives null.
     */
    @Nullable
    static STResolutionType resolutionOf(final String resolution) {

        for (final STResolutionType resolutionType : values()) {

            if (resolutionType.resolution.equals(resolution)) {

                return resolutionType;
            }
        }

        return null;
    }

    DPIEnum mappedEnum() {
        return dpiEnum;
    }
}

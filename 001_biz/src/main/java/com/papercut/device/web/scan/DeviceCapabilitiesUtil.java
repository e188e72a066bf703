package com.papercut.device.web.scan;

import com.papercut.server.lang.PaperSizeEnum;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Helpers for the scan capabilities reported by devices.
 */
public final class DeviceCapabilitiesUtil {

    private DeviceCapabilitiesUtil() {
    }

    /**
     * The paper sizes, in their standard orientation, that fit between the given minimum and
     * maximum dimensions (in millimetres).
     */
    public static Set<PaperSizeEnum> getPaperSizesByDimension(final double minWidth, final double minHeight,
            final double maxWidth, final double maxHeight) {
        PaperDimension dimension = new PaperDimension(minWidth, minHeight, maxWidth, maxHeight);
        return PaperSizeEnum.getEnumList().stream()
                .filter(dimension)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * A device can scan when it offers at least one paper size, file type, colour mode and
     * resolution.
     */
    public static boolean isScanningSupported(final Collection<?> paperSizes, final Collection<?> fileTypes,
            final Collection<?> colorModes, final Collection<?> dpis) {
        return !paperSizes.isEmpty() && !fileTypes.isEmpty() && !colorModes.isEmpty() && !dpis.isEmpty();
    }
}

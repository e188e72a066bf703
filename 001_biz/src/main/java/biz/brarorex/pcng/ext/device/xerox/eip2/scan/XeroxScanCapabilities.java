/*
 * Translates a device's reported scan options into the server's capability sets. Colour mode,
 * resolution and side strings are looked up as device enums, any value the lookup does not
 * recognise is dropped, and the rest are mapped to server enums. All file types and both
 * orientations are always added. Paper sizes come either from the device's min and max media
 * descriptions or directly from the caller, and the largest size per feed orientation is kept in a
 * separate map. isScanningSupported then judges the filled sets.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.device.web.scan.DeviceCapabilitiesUtil;
import com.papercut.device.web.scan.PaperDimension;
import com.papercut.device.web.scan.ScanCapabilities;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.xerox.schemas.enterprise.eipjobcap._1.Input;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class XeroxScanCapabilities extends ScanCapabilities {

    /**
     * Divisor applied to every raw device dimension, e.g. 21000 becomes 210.0.
     */
    public static final double DIMENSION_HUNDREDTHS_MILLIS = 100.0f;

    /**
     * Keyed by feed orientation; it is empty when the device sent no media description.
     */
    private final Map<FeedOrientation, PaperDimension> scannerMaxMediaSizes;

    /**
     * Derives both the paper sizes and the per-orientation maxima from the device's media
     * description, which may be null.
     */
    public XeroxScanCapabilities(final List<String> colorModes, final List<String> resolutions,
            final List<String> sides, @Nullable final Input.ScannerMediaSize mediaSizes) {

        getColorModes().addAll(ofColorModes(colorModes));
        getDpis().addAll(ofResolutions(resolutions));
        getDuplexModes().addAll(ofSides(sides));
        getFileTypes().addAll(STDocumentFormat.allFileTypes());
        getPaperSizes().addAll(ofScannerMediaSizes(mediaSizes));
        scannerMaxMediaSizes = ofScannerMaxMediaSizes(mediaSizes);
        getOrientations().addAll(Arrays.asList(OrientationEnum.PORTRAIT, OrientationEnum.LANDSCAPE));
    }

    /**
     * Takes paper sizes and maxima that are already derived, and stores the given map itself
     * rather than a copy.
     */
    public XeroxScanCapabilities(final List<String> colorModes, final List<String> resolutions,
            final List<String> sides, final Set<PaperSizeEnum> sizes,
            final Map<FeedOrientation, PaperDimension> scannerMaxMediaSizes) {
        getColorModes().addAll(ofColorModes(colorModes));
        getDpis().addAll(ofResolutions(resolutions));
        getDuplexModes().addAll(ofSides(sides));
        getFileTypes().addAll(STDocumentFormat.allFileTypes());
        getPaperSizes().addAll(sizes);
        this.scannerMaxMediaSizes = scannerMaxMediaSizes;
        getOrientations().addAll(Arrays.asList(OrientationEnum.PORTRAIT, OrientationEnum.LANDSCAPE));

    }

    public Map<FeedOrientation, PaperDimension> getScannerMaxMediaSizes() {
        return scannerMaxMediaSizes;
    }

    Set<ColorModeEnum> ofColorModes(final List<String> colorModes) {
        // Strings the lookup does not recognise become null and are filtered out before the second
        // mapping; the set collapses duplicates, so two identical known strings yield one entry.
        return colorModes.stream()
                .map(STColorMode::colorModeOf)
                .filter(Objects::nonNull)
                .map(STColorMode::mappedEnum)
                .collect(Collectors.toSet());
    }

    /**
     * Uses the same lookup, filter and collapse steps as ofColorModes.
     */
    Set<DPIEnum> ofResolutions(final List<String> resolutions) {
        return resolutions.stream()
                .map(STResolutionType::resolutionOf)
                .filter(Objects::nonNull)
                .map(STResolutionType::mappedEnum)
                .collect(Collectors.toSet());
    }

    /**
     * Uses the same lookup, filter and collapse steps as ofColorModes.
     */
    Set<DuplexModeEnum> ofSides(final List<String> sides) {
        return sides.stream()
                .map(STSides::sidesOf)
                .filter(Objects::nonNull)
                .map(STSides::mappedEnum)
                .collect(Collectors.toSet());
    }

    Set<PaperSizeEnum> ofScannerMediaSizes(@Nullable final Input.ScannerMediaSize mediaSizes) {
        // Both the min and the max list must be non-empty; otherwise no paper size is offered.
        if (mediaSizes == null ||
            mediaSizes.getMinMediaSize().getMediaSizeCol().isEmpty() ||
            mediaSizes.getMaxMediaSize().getMediaSizeCol().isEmpty()) {
            return Collections.emptySet();
        }

        // The starting values ensure the first entry always replaces them: minima start at the
        // largest int and maxima at zero.
        long minWidth = Integer.MAX_VALUE;
        long minHeight = Integer.MAX_VALUE;
        long maxWidth = 0;
        long maxHeight = 0;

        // Width and height are reduced independently, so the bounds may come from different
        // entries: min entries 14800x21000 and 21000x14800 give 14800x14800.
        for (final Input.ScannerMediaSize.MinMediaSize.MediaSizeCol dim : mediaSizes.getMinMediaSize().getMediaSizeCol()) {
            minWidth = Math.min(minWidth, dim.getMediaSize().getXDimension());
            minHeight = Math.min(minHeight, dim.getMediaSize().getYDimension());
        }
        for (final Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol dim : mediaSizes.getMaxMediaSize().getMediaSizeCol()) {
            maxWidth = Math.max(maxWidth, dim.getMediaSize().getXDimension());
            maxHeight = Math.max(maxHeight, dim.getMediaSize().getYDimension());
        }

        // Each bound is divided by 100 before the lookup, so 14800 is passed as 148.0.
        return DeviceCapabilitiesUtil.getPaperSizesByDimension(minWidth / DIMENSION_HUNDREDTHS_MILLIS, minHeight / DIMENSION_HUNDREDTHS_MILLIS,
                maxWidth / DIMENSION_HUNDREDTHS_MILLIS, maxHeight / DIMENSION_HUNDREDTHS_MILLIS);
    }

    Map<FeedOrientation, PaperDimension> ofScannerMaxMediaSizes(@Nullable final Input.ScannerMediaSize mediaSizes) {
        final List<Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol> sizes = Optional.ofNullable(mediaSizes)
                .map(Input.ScannerMediaSize::getMaxMediaSize)
                .map(Input.ScannerMediaSize.MaxMediaSize::getMediaSizeCol)
                .orElse(Collections.emptyList());

        // Each max entry becomes one map entry. An orientation string that names no
        // FeedOrientation constant throws IllegalArgumentException, and two entries with the same
        // orientation make toMap throw IllegalStateException.
        return sizes.stream()
                .collect(Collectors.toMap(
                        col -> FeedOrientation.valueOf(col.getFeedOrientation()),
                        col -> new PaperDimension(0.0, 0.0,
                                col.getMediaSize().getXDimension() / DIMENSION_HUNDREDTHS_MILLIS,
                                col.getMediaSize().getYDimension() / DIMENSION_HUNDREDTHS_MILLIS)
                ));
    }

    public boolean isScanningSupported() {
        // Only paper sizes, file types, colour modes and resolutions are weighed; duplex modes and
        // orientations are not passed.
        return DeviceCapabilitiesUtil.isScanningSupported(getPaperSizes(), getFileTypes(), getColorModes(), getDpis());
    }

    @Override
    public String toString() {
        // The max-size map is appended under the label scannerMediaSizes.
        return getToStringBuilder()
                .append("scannerMediaSizes", scannerMaxMediaSizes)
                .toString();
    }
}

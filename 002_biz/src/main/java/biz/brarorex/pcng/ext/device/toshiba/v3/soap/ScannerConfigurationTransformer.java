/*
 * Turns a WS-Scan ScannerConfiguration into a capability map. Each key is a PaperCut enum's
 * mapping key and each value is the list of allowed values. Resolutions and colour modes are
 * gathered per scan source (ADF back, ADF front, platen) and combined with mergeSets, which
 * intersects non-empty sets and skips empty ones. Paper sizes come from the combined dimensions of
 * the sources. File types come from the device settings, and duplex from the ADF flag. Orientation
 * always lists both values, and integrated scan and single file are always TRUE.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import biz.brarorex.pcng.util.UnitConverter;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ADFEntryType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ADFType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ColorEntriesType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ColorWKVType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.PlatenType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ResolutionsType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerConfigurationType;
import com.papercut.device.web.scan.PaperDimension;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.IntegratedScanSupportedEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.SingleFileEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScannerConfigurationTransformer
        implements Function<ScannerConfigurationType, Map<String, List<? extends org.apache.commons.lang.enums.Enum>>> {

    private static final Logger logger = LoggerFactory.getLogger(ScannerConfigurationTransformer.class);

    /**
     * Device dimensions are divided by this before inchesToMM, so a raw 8500 becomes 8.5.
     */
    public static final double DIMENSIONS_TYPE_UNIT_FACTOR = 1e3;

    /**
     * Groups the WSD colour values into three modes; a value not listed maps to null and is
     * dropped in mapColorEntries.
     */
    private static final Map<String, ColorModeEnum> COLOR_ENTRY_MAP = ImmutableMap.<String, ColorModeEnum>builder()
            .put(ColorWKVType.BLACK_AND_WHITE_1.value(), ColorModeEnum.BLACK_AND_WHITE)
            .put(ColorWKVType.GRAYSCALE_4.value(), ColorModeEnum.GRAYSCALE)
            .put(ColorWKVType.GRAYSCALE_8.value(), ColorModeEnum.GRAYSCALE)
            .put(ColorWKVType.GRAYSCALE_16.value(), ColorModeEnum.GRAYSCALE)
            .put(ColorWKVType.RGB_24.value(), ColorModeEnum.COLOR)
            .put(ColorWKVType.RGB_48.value(), ColorModeEnum.COLOR)
            .put(ColorWKVType.RG_BA_32.value(), ColorModeEnum.COLOR)
            .put(ColorWKVType.RG_BA_64.value(), ColorModeEnum.COLOR)
            .build();

    /**
     * Turns an IllegalArgumentException into null so one unrecognised value is filtered out rather
     * than failing the whole transform; other exceptions still propagate.
     */
    private <T, R> R nullOnIllegalArgument(Function<T, R> function, T t) {
        try {
            return function.apply(t);
        } catch (IllegalArgumentException iaex) {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, List<? extends org.apache.commons.lang.enums.Enum>> apply(final ScannerConfigurationType config) {
        // Defaults go in first; the later puts use other keys, so they stay.
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = newWithDefaults();

        /*
         * Scan source
         */

        Set<Integer> backFeederResolutions = Optional.ofNullable(config.getADF())
                .map(ADFType::getADFBack)
                .map(this::mapFeederResolutions)
                .orElse(Collections.emptySet());

        Set<Integer> frontFeederResolutions = Optional.ofNullable(config.getADF())
                .map(ADFType::getADFFront)
                .map(this::mapFeederResolutions)
                .orElse(Collections.emptySet());

        // A missing ADF or platen contributes an empty set, which mergeSets treats as no
        // information rather than no support.
        Set<Integer> platenResolutions = Optional.ofNullable(config.getPlaten())
                .map(platen -> getResolutions(platen.getPlatenResolutions()))
                .orElse(Collections.emptySet());

        // A fresh HashSet is used because getResolutions returns an unmodifiable intersection
        // view. Example: back {}, front {200, 300}, platen {300, 600} gives {200, 300} after the
        // front merge and {300} after the platen merge.
        Set<Integer> supportedResolutions = mergeSets(mergeSets(new HashSet<>(), backFeederResolutions), frontFeederResolutions);
        mergeSets(supportedResolutions, platenResolutions);

        // Below, a DPIEnum is kept only when its name, parsed as an integer, is in this set; a
        // non-numeric name would throw NumberFormatException.
        logger.trace("Detected resolutions: {}", supportedResolutions);

        /*
         * Resolution
         */

        capabilities.put(DPIEnum.getMappingKey(), (List<? extends org.apache.commons.lang.enums.Enum>) DPIEnum.getEnumList().stream()
                .filter(dpi -> supportedResolutions.contains(Integer.parseInt(dpi.getName())))
                .collect(Collectors.toList()));

        Set<ColorModeEnum> backFeederColors = Optional.ofNullable(config.getADF())
                .map(ADFType::getADFBack)
                .map(this::mapFeederColorEntries)
                .orElse(Collections.emptySet());

        Set<ColorModeEnum> frontFeederColors = Optional.ofNullable(config.getADF())
                .map(ADFType::getADFFront)
                .map(this::mapFeederColorEntries)
                .orElse(Collections.emptySet());

        Set<ColorModeEnum> platenColors = Optional.ofNullable(config.getPlaten())
                .map(platen -> mapColorEntries(platen.getPlatenColor()))
                .orElse(Collections.emptySet());

        // Same merge as for resolutions, so a colour mode is kept only when every source that
        // reports colours offers it.
        Set<ColorModeEnum> supportedColorModes = mergeSets(mergeSets(new HashSet<>(), backFeederColors), frontFeederColors);
        mergeSets(supportedColorModes, platenColors);

        logger.trace("Detected color modes: {}", supportedColorModes);

        /*
         * Color mode
         */

        capabilities.put(ColorModeEnum.getMappingKey(), new ArrayList<>(supportedColorModes));

        // Unlike ADF and platen, device settings and supported formats are not null-checked.
        // Formats that WsdScanTypes rejects with IllegalArgumentException are skipped.
        Set<FileTypeEnum> supportedFileTypes = config.getDeviceSettings()
                .getFormatsSupported()
                .getFormatValue()
                .stream()
                .map(format -> nullOnIllegalArgument(WsdScanTypes::toInternalFileType, format))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        logger.trace("Detected file types: {}", supportedFileTypes);

        /*
         * File type
         */

        capabilities.put(FileTypeEnum.getMappingKey(), new ArrayList<>(supportedFileTypes));

        // DISABLED is always offered; ENABLED is added only when an ADF exists and its duplex flag
        // is present and true.
        List<DuplexModeEnum> duplexModes = new ArrayList<>();
        duplexModes.add(DuplexModeEnum.DISABLED);
        Optional.ofNullable(config.getADF()).ifPresent(feeder -> {
            if (feeder.getADFSupportsDuplex() != null && feeder.getADFSupportsDuplex().isValue()) {
                duplexModes.add(DuplexModeEnum.ENABLED);
            }
        });

        // More than one entry means ENABLED was added.
        logger.trace("Detected duplex available: {}", duplexModes.size() > 1);

        /*
         * Duplex mode
         */

        capabilities.put(DuplexModeEnum.getMappingKey(), duplexModes);

        // A missing source falls back to a default PaperDimension, so the max below still has
        // three operands.
        PaperDimension backFeederSize = Optional.ofNullable(config.getADF())
                .map(ADFType::getADFBack)
                .map(this::mapFeederDimensions)
                .orElse(new PaperDimension());

        PaperDimension frontFeederSize = Optional.ofNullable(config.getADF())
                .map(ADFType::getADFFront)
                .map(this::mapFeederDimensions)
                .orElse(new PaperDimension());

        PaperDimension platenSize = Optional.ofNullable(config.getPlaten())
                .map(this::mapPlatenDimensions)
                .orElse(new PaperDimension());

        // combine the dimensions of all scan sources
        PaperDimension supportedSize = backFeederSize.max(frontFeederSize).max(platenSize);

        logger.trace("Detected dimensions: {}", supportedSize);

        // The combined PaperDimension is used directly as the filter predicate for each paper
        // size.
        List<PaperSizeEnum> paperSizes = (List<PaperSizeEnum>) PaperSizeEnum.getEnumList().stream()
                .filter(supportedSize)
                .collect(Collectors.toList());

        logger.trace("Detected paper sizes: {}", paperSizes);

        /*
         * Paper size
         */

        capabilities.put(PaperSizeEnum.getMappingKey(), paperSizes);

        /*
         * Orientation
         */

        capabilities.put(OrientationEnum.getMappingKey(),
                Arrays.<org.apache.commons.lang.enums.Enum>asList(OrientationEnum.PORTRAIT, OrientationEnum.LANDSCAPE));

        return capabilities;
    }

    /**
     * Integrated scan and single-file output are always reported as supported, whatever the device
     * configuration says.
     */
    @SuppressWarnings("unchecked")
    private Map<String, List<? extends org.apache.commons.lang.enums.Enum>> newWithDefaults() {
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();
        capabilities.put(
                IntegratedScanSupportedEnum.getMappingKey(),
                Collections.singletonList(IntegratedScanSupportedEnum.TRUE));
        capabilities.put(
                SingleFileEnum.getMappingKey(),
                Collections.singletonList(SingleFileEnum.TRUE));

        return capabilities;
    }

    private Set<Integer> mapFeederResolutions(final ADFEntryType feeder) {
        return getResolutions(feeder.getADFResolutions());
    }

    private Set<ColorModeEnum> mapFeederColorEntries(final ADFEntryType feeder) {
        return mapColorEntries(feeder.getADFColor());
    }

    /**
     * Both minimum and maximum sizes must be present, or this throws NullPointerException. Each
     * value goes through the same scale-then-convert step, e.g. a width of 8500 is passed to
     * inchesToMM as 8.5.
     */
    private PaperDimension mapFeederDimensions(final ADFEntryType feeder) {
        DimensionsType min = feeder.getADFMinimumSize();
        DimensionsType max = feeder.getADFMaximumSize();

        double minWidth = UnitConverter.inchesToMM(min.getWidth().getValue() / DIMENSIONS_TYPE_UNIT_FACTOR);
        double minHeight = UnitConverter.inchesToMM(min.getHeight().getValue() / DIMENSIONS_TYPE_UNIT_FACTOR);
        double maxWidth = UnitConverter.inchesToMM(max.getWidth().getValue() / DIMENSIONS_TYPE_UNIT_FACTOR);
        double maxHeight = UnitConverter.inchesToMM(max.getHeight().getValue() / DIMENSIONS_TYPE_UNIT_FACTOR);

        return new PaperDimension(minWidth, minHeight, maxWidth, maxHeight);
    }

    /**
     * Same conversion as mapFeederDimensions, applied to the platen's size limits.
     */
    private PaperDimension mapPlatenDimensions(final PlatenType platen) {
        DimensionsType min = platen.getPlatenMinimumSize();
        DimensionsType max = platen.getPlatenMaximumSize();

        double minWidth = UnitConverter.inchesToMM(min.getWidth().getValue() / DIMENSIONS_TYPE_UNIT_FACTOR);
        double minHeight = UnitConverter.inchesToMM(min.getHeight().getValue() / DIMENSIONS_TYPE_UNIT_FACTOR);
        double maxWidth = UnitConverter.inchesToMM(max.getWidth().getValue() / DIMENSIONS_TYPE_UNIT_FACTOR);
        double maxHeight = UnitConverter.inchesToMM(max.getHeight().getValue() / DIMENSIONS_TYPE_UNIT_FACTOR);

        return new PaperDimension(minWidth, minHeight, maxWidth, maxHeight);
    }

    /**
     * A resolution counts only if it appears among both widths and heights, e.g. widths {200, 300,
     * 600} and heights {300, 600} give {300, 600}. The result is an unmodifiable view.
     */
    private Set<Integer> getResolutions(final ResolutionsType resolutions) {
        Set<Integer> widths = resolutions.getWidths().getWidth().stream()
                .map(IntOneExtType::getValue)
                .collect(Collectors.toSet());

        Set<Integer> heights = resolutions.getHeights().getHeight().stream()
                .map(IntOneExtType::getValue)
                .collect(Collectors.toSet());

        return Sets.intersection(widths, heights);
    }

    private Set<ColorModeEnum> mapColorEntries(final ColorEntriesType colorEntries) {
        Set<ColorModeEnum> colorModes = colorEntries.getColorEntry().stream()
                .map(colorEntry -> COLOR_ENTRY_MAP.get(colorEntry.getValue()))
                .collect(Collectors.toSet());

        // Unmapped colour values became null entries; removing null leaves only known modes, and
        // the result may be empty.
        colorModes.remove(null);

        return colorModes;
    }

    /**
     * Mutates and returns set1. Examples: {1,2} with {} stays {1,2}, and {1,2} with {2,3} gives
     * {2}. If an intersection ends empty, a later non-empty set is adopted whole: {200} with {300}
     * gives {}, which then merged with {600} gives {600}.
     */
    private <T> Set<T> mergeSets(Set<T> set1, Set<T> set2) {
        if (set1.isEmpty()) {
            set1.addAll(set2);
        } else if (!set2.isEmpty()) {
            set1.retainAll(set2);
        }

        return set1;
    }
}

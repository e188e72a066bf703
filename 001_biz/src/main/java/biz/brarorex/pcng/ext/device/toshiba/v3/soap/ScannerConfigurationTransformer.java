/*
 * Turns a WSD scanner configuration into a capability map keyed by each enum's mapping key,
 * listing the scan options to offer. Resolutions, color modes and sizes are read separately for
 * the ADF back side, ADF front side and platen and then combined; a missing source contributes an
 * empty set or a default PaperDimension. File types come from the device's supported formats,
 * duplex from the ADF flag, and integrated scan, single file and orientation are fixed values.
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

public class ScannerConfigurationTransformer implements Function<ScannerConfigurationType, Map<String, List<? extends org.apache.commons.lang.enums.Enum>>> {
	private static final Logger logger = LoggerFactory.getLogger(ScannerConfigurationTransformer.class);

	/**
	 * Device dimensions are in thousandths of an inch: 8500 / 1000 gives 8.5 inches, which is then
	 * converted to millimetres.
	 */
	public static final double DIMENSIONS_TYPE_UNIT_FACTOR = 1000;

	/**
	 * Maps WSD color entry strings to internal modes; several bit depths collapse to one mode, and
	 * any string not listed maps to null and is dropped.
	 */
	private static final Map<String, ColorModeEnum> COLOR_ENTRY_MAP = ImmutableMap
			.<String, ColorModeEnum>builder()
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
	 * Converts an IllegalArgumentException into null so unmappable values can be filtered out of a
	 * stream instead of aborting it.
	 */
	private <T,R> R nullOnIllegalArgument(Function<T,R> function, T t) {
		try {
			return function.apply(t);
		} catch (IllegalArgumentException iaex) {
			return null;
		}
	}

	@Override
	public Map<String, List<? extends org.apache.commons.lang.enums.Enum>> apply(final ScannerConfigurationType config) {
		Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = newWithDefaults();

		// A missing ADF or missing back side yields an empty set, which mergeSets treats as
		// imposing no limit.
		Set<Integer> backFeederResolutions = Optional.ofNullable(config.getADF()).map(ADFType::getADFBack)
				.map(this::mapFeederResolutions)
				.orElse(Collections.emptySet());
		Set<Integer> frontFeederResolutions = Optional.ofNullable(config.getADF()).map(ADFType::getADFFront)
				.map(this::mapFeederResolutions)
				.orElse(Collections.emptySet());
		Set<Integer> platenResolutions = Optional.ofNullable(config.getPlaten())
				.map(platen -> getResolutions(platen.getPlatenResolutions()))
				.orElse(Collections.emptySet());

		// Example: back {200, 300}, front empty, platen {300, 600}: the empty result is filled
		// with {200, 300}, the empty front set is skipped, and the platen set narrows it to {300}.
		Set<Integer> supportedResolutions = mergeSets(new HashSet<>(), backFeederResolutions);
		mergeSets(supportedResolutions, frontFeederResolutions);
		mergeSets(supportedResolutions, platenResolutions);
		logger.trace("Detected resolutions: {}", supportedResolutions);
		// Keeps the DPI enum values, in their enum order, whose numeric name is in the combined
		// set.
		capabilities.put(DPIEnum.getMappingKey(), DPIEnum.getEnumList().stream()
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
				.map(p -> mapColorEntries(p.getPlatenColor()))
				.orElse(Collections.emptySet());

		Set<ColorModeEnum> supportedColorModes = mergeSets(new HashSet<>(), backFeederColors);
		mergeSets(supportedColorModes, frontFeederColors);
		mergeSets(supportedColorModes, platenColors);
		logger.trace("Detected color modes: {}", supportedColorModes);
		// The list order follows the HashSet and is not defined.
		capabilities.put(ColorModeEnum.getMappingKey(), new ArrayList<>(supportedColorModes));

		// Device settings and supported formats must be present; formats WsdScanTypes cannot map
		// are dropped.
		Set<FileTypeEnum> supportedFileTypes = config.getDeviceSettings().getFormatsSupported()
				.getFormatValue().stream()
				.map(format -> nullOnIllegalArgument(WsdScanTypes::toInternalFileType, format))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		logger.trace("Detected file types: {}", supportedFileTypes);
		capabilities.put(FileTypeEnum.getMappingKey(), new ArrayList<>(supportedFileTypes));

		List<DuplexModeEnum> duplexModes = new ArrayList<>();
		// DISABLED is always offered; ENABLED is added only when an ADF reports duplex; a missing
		// flag leaves it out.
		duplexModes.add(DuplexModeEnum.DISABLED);
		Optional.ofNullable(config.getADF()).ifPresent(feeder -> {
			// The null check lets a device that omits the duplex element be treated as simplex.
			if (feeder.getADFSupportsDuplex() != null && feeder.getADFSupportsDuplex().isValue()) {
				duplexModes.add(DuplexModeEnum.ENABLED);
			}
		});
		logger.trace("Detected duplex available: {}", duplexModes.size() > 1);
		capabilities.put(DuplexModeEnum.getMappingKey(), duplexModes);

		PaperDimension backFeederSize =
				Optional.ofNullable(config.getADF()).map(ADFType::getADFBack)
						.map(this::mapFeederDimensions)
						.orElse(new PaperDimension());
		PaperDimension frontFeederSize =
				Optional.ofNullable(config.getADF()).map(ADFType::getADFFront)
						.map(this::mapFeederDimensions)
						.orElse(new PaperDimension());
		PaperDimension platenSize =
				Optional.ofNullable(config.getPlaten())
						.map(this::mapPlatenDimensions)
						.orElse(new PaperDimension());

		// The three input sources' sizes are combined with PaperDimension.max into a single
		// dimension used for filtering.
		PaperDimension supportedSize = backFeederSize.max(frontFeederSize).max(platenSize);
		logger.trace("Detected dimensions: {}", supportedSize);

		// The combined PaperDimension acts as the predicate choosing which known paper sizes are
		// offered.
		List<PaperSizeEnum> paperSizes = PaperSizeEnum.getEnumList().stream()
				.filter(supportedSize)
				.collect(Collectors.toList());

		logger.trace("Detected paper sizes: {}", paperSizes);
		capabilities.put(PaperSizeEnum.getMappingKey(), paperSizes);

		// Both orientations are offered regardless of the device configuration.
		capabilities.put(OrientationEnum.getMappingKey(),
				Arrays.asList(OrientationEnum.PORTRAIT, OrientationEnum.LANDSCAPE));

		return capabilities;
	}

	/**
	 * Starts every map with integrated scan and single file set to TRUE; apply adds the detected
	 * capabilities on top.
	 */
	private Map<String, List<? extends org.apache.commons.lang.enums.Enum>> newWithDefaults() {
		Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();
		capabilities.put(IntegratedScanSupportedEnum.getMappingKey(), Collections.singletonList(IntegratedScanSupportedEnum.TRUE));
		capabilities.put(SingleFileEnum.getMappingKey(), Collections.singletonList(SingleFileEnum.TRUE));
		return capabilities;
	}

	private Set<Integer> mapFeederResolutions(final ADFEntryType feeder) {
		return getResolutions(feeder.getADFResolutions());
	}

	private Set<ColorModeEnum> mapFeederColorEntries(final ADFEntryType feeder) {
		return mapColorEntries(feeder.getADFColor());
	}

	/**
	 * The feeder must report both minimum and maximum sizes; each side is converted from
	 * thousandths of an inch to millimetres.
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
	 * A resolution counts only if listed both as a width and a height: widths {200, 300, 600} and
	 * heights {300, 600} give {300, 600}. The result is a read-only view, which apply only passes
	 * as the second argument of mergeSets, where it is never modified.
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
		// Removes the null produced by color entries missing from COLOR_ENTRY_MAP.
		colorModes.remove(null);
		return colorModes;

	}

	// An empty set means "unknown": it is filled from set2, otherwise intersected with a non-empty set2
	private <T> Set<T> mergeSets(final Set<T> set1, final Set<T> set2) {
		if (set1.isEmpty()) {
			set1.addAll(set2);
		} else if (!set2.isEmpty()) {
			// Example: {200, 300} retained against {300, 600} leaves {300}; an intersection that
			// ends up empty is treated as unknown again by the next call and refilled.
			set1.retainAll(set2);
		}
		return set1;
	}

}

/*
 * Builds a device's scan capability sets from the string lists and media-size data the device
 * reports. Each colour mode, resolution and sides string goes through its ST lookup, and strings
 * that map to null are dropped. Paper sizes and per-orientation maximum dimensions come from min
 * and max media-size collections in hundredths of a millimetre, converted to millimetres. One
 * constructor derives sizes from the raw media-size element. The other accepts sizes and the max
 * map already computed. Both constructors add every document-format file type and both portrait
 * and landscape orientations.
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
	 * The EIP API scan dimensions are the size in 100th of millimetres.
	 */
	public static final double DIMENSION_HUNDREDTHS_MILLIS = 100.0;

	/**
	 * Keyed by feed orientation, each value is a PaperDimension with zero minimums and that
	 * orientation's largest width and height in millimetres.
	 */
	private final Map<FeedOrientation, PaperDimension> scannerMaxMediaSizes;

	/**
	 * A null mediaSizes gives an empty paper-size set and an empty max-size map.
	 */
	public XeroxScanCapabilities(List<String> colorModes, List<String> resolutions,
			List<String> sides, @Nullable Input.ScannerMediaSize mediaSizes) {

		getColorModes().addAll(ofColorModes(colorModes));
		getDpis().addAll(ofResolutions(resolutions));
		getDuplexModes().addAll(ofSides(sides));

		getFileTypes().addAll(STDocumentFormat.allFileTypes());

		getPaperSizes().addAll(ofScannerMediaSizes(mediaSizes));
		scannerMaxMediaSizes = ofScannerMaxMediaSizes(mediaSizes);

		getOrientations().addAll(
				Arrays.asList(OrientationEnum.PORTRAIT, OrientationEnum.LANDSCAPE));
	}

	/**
	 * The map is stored as given rather than copied, so later changes to it show through
	 * getScannerMaxMediaSizes.
	 */
	public XeroxScanCapabilities(List<String> colorModes, List<String> resolutions,
			List<String> sides, Set<PaperSizeEnum> sizes,
			Map<FeedOrientation, PaperDimension> scannerMaxMediaSizes) {

		getColorModes().addAll(ofColorModes(colorModes));
		getDpis().addAll(ofResolutions(resolutions));
		getDuplexModes().addAll(ofSides(sides));

		getFileTypes().addAll(STDocumentFormat.allFileTypes());

		getPaperSizes().addAll(sizes);
		this.scannerMaxMediaSizes = scannerMaxMediaSizes;

		getOrientations().addAll(
				Arrays.asList(OrientationEnum.PORTRAIT, OrientationEnum.LANDSCAPE));
	}

	public Map<FeedOrientation, PaperDimension> getScannerMaxMediaSizes() {
		return scannerMaxMediaSizes;
	}

	/**
	 * Duplicate strings collapse into one enum in the set, and an empty list gives an empty set;
	 * the two methods below work the same way.
	 */
	Set<ColorModeEnum> ofColorModes(List<String> colorModes) {
		Set<ColorModeEnum> colorModesAsEnum = colorModes.stream()
				.map(STColorMode::colorModeOf).filter(Objects::nonNull).map(
						STColorMode::mappedEnum).collect(Collectors.toSet());
		return colorModesAsEnum;
	}

	Set<DPIEnum> ofResolutions(List<String> resolutions) {
		Set<DPIEnum> dpis = resolutions.stream().map(STResolutionType::resolutionOf)
				.filter(Objects::nonNull).map(STResolutionType::mappedEnum).collect(
						Collectors.toSet());
		return dpis;
	}

	Set<DuplexModeEnum> ofSides(List<String> sides) {

		Set<DuplexModeEnum> duplexModes = sides.stream().map(STSides::sidesOf).filter(
				Objects::nonNull).map(STSides::mappedEnum).collect(Collectors.toSet());
		return duplexModes;
	}

	Set<PaperSizeEnum> ofScannerMediaSizes(@Nullable Input.ScannerMediaSize mediaSizes) {
		// Either collection being empty means there is no usable range, so no paper sizes are
		// reported.
		if (mediaSizes == null || mediaSizes.getMinMediaSize()
				.getMediaSizeCol()
				.isEmpty() || mediaSizes.getMaxMediaSize()
						.getMediaSizeCol()
						.isEmpty()) {
			return Collections.emptySet();
		}

		// Minimums start at Integer.MAX_VALUE so the first entry always replaces them; the values
		// are held in longs.
		long minWidth = Integer.MAX_VALUE;
		long minHeight = Integer.MAX_VALUE;

		long maxWidth = 0L;
		long maxHeight = 0L;

		// Width and height minimums are taken independently, so they may come from different
		// entries; the max loop below works the same way.
		for (Input.ScannerMediaSize.MinMediaSize.MediaSizeCol dim : mediaSizes.getMinMediaSize()
				.getMediaSizeCol()) {
			minWidth = Math.min(minWidth, dim.getMediaSize()
					.getXDimension());
			minHeight = Math.min(minHeight, dim.getMediaSize()
					.getYDimension());
		}

		for (Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol dim : mediaSizes.getMaxMediaSize()
				.getMediaSizeCol()) {
			maxWidth = Math.max(maxWidth, dim.getMediaSize()
					.getXDimension());
			maxHeight = Math.max(maxHeight, dim.getMediaSize()
					.getYDimension());
		}

		// Dividing by 100.0 yields millimetres as doubles, for example min 14800 x 21000 and max
		// 29700 x 42000 become 148.0, 210.0, 297.0 and 420.0.
		return DeviceCapabilitiesUtil.getPaperSizesByDimension(minWidth
				/ DIMENSION_HUNDREDTHS_MILLIS, minHeight / DIMENSION_HUNDREDTHS_MILLIS,
				maxWidth / DIMENSION_HUNDREDTHS_MILLIS, maxHeight
						/ DIMENSION_HUNDREDTHS_MILLIS);
	}

	/**
	 * An unknown feed orientation string makes FeedOrientation.valueOf throw
	 * IllegalArgumentException, and two entries with the same orientation make Collectors.toMap
	 * throw IllegalStateException.
	 */
	Map<FeedOrientation, PaperDimension> ofScannerMaxMediaSizes(
			@Nullable Input.ScannerMediaSize mediaSizes) {
		List<Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol> sizes = Optional.ofNullable(
				mediaSizes).map(Input.ScannerMediaSize::getMaxMediaSize).map(
						Input.ScannerMediaSize.MaxMediaSize::getMediaSizeCol).orElse(
								Collections.emptyList());

		// An entry with x 21600 and y 35600 maps to a dimension of 216.0 by 356.0 millimetres.
		return sizes.stream().collect(
				Collectors.toMap(
						col -> FeedOrientation.valueOf(col.getFeedOrientation()),
						col -> new PaperDimension(0.0,
								0.0,
								col.getMediaSize()
										.getXDimension()
										/ DIMENSION_HUNDREDTHS_MILLIS,
								col.getMediaSize()
										.getYDimension()
										/ DIMENSION_HUNDREDTHS_MILLIS)));
	}

	/**
	 * Checks if the device supports scanning by reviewing the device capabilities.
	 *
	 * @return True if the device supports scanning, otherwise false.
	 */
	public boolean isScanningSupported() {
		// Only paper sizes, file types, colour modes and DPIs are passed; duplex modes and
		// orientations play no part in the decision.
		return DeviceCapabilitiesUtil.isScanningSupported(getPaperSizes(), getFileTypes(),
				getColorModes(), getDpis());
	}

	@Override
	public String toString() {
		return getToStringBuilder().append("scannerMediaSizes", scannerMaxMediaSizes)
				.toString();
	}
}

/*
 * Converts a device id and PaperCut scan settings into a Xerox EIP ScanJobTicket. scanJobTicketOf
 * sets the job name, then jobProcessingOf builds an input section (color mode, sides, resolution,
 * layout adjustment and optional compression) and an output section (destination and document
 * format). Static immutable maps turn PaperCut enums into the ST constants whose strings go into
 * the ticket, while per-device values (compression level, edge-erase width and the scanner's
 * maximum media size) come from the injected manager. Every call creates fresh ticket objects, so
 * the maps and the manager are the only state shared between calls.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import static com.papercut.server.lang.PaperSizeEnum.A3;
import static com.papercut.server.lang.PaperSizeEnum.A4;
import static com.papercut.server.lang.PaperSizeEnum.A5;
import static com.papercut.server.lang.PaperSizeEnum.LEGAL;
import static com.papercut.server.lang.PaperSizeEnum.LETTER;
import static com.papercut.server.lang.PaperSizeEnum.SIZE_11X17;
import static com.papercut.server.lang.scan.ColorModeEnum.BLACK_AND_WHITE;
import static com.papercut.server.lang.scan.ColorModeEnum.COLOR;
import static com.papercut.server.lang.scan.ColorModeEnum.GRAYSCALE;
import static com.papercut.server.lang.scan.DPIEnum._100;
import static com.papercut.server.lang.scan.DPIEnum._200;
import static com.papercut.server.lang.scan.DPIEnum._300;
import static com.papercut.server.lang.scan.DPIEnum._400;
import static com.papercut.server.lang.scan.DPIEnum._600;
import static com.papercut.server.lang.scan.OrientationEnum.LANDSCAPE;
import static com.papercut.server.lang.scan.OrientationEnum.PORTRAIT;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.google.common.collect.ImmutableMap;
import com.papercut.device.web.scan.PaperDimension;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.xerox.schemas.enterprise.eipjobmodel._1.CTDestination;
import com.xerox.schemas.enterprise.eipjobmodel._1.CTDestinationDetails;
import com.xerox.schemas.enterprise.eipjobmodel._1.CTEdgeErase;
import com.xerox.schemas.enterprise.eipjobmodel._1.CTInputEdgeErase;
import com.xerox.schemas.enterprise.eipjobmodel._1.CTInputMediaSize;
import com.xerox.schemas.enterprise.eipjobmodel._1.STInputEdgeEraseSettingsType;
import com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket;

import java.math.BigInteger;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Utility to build a ScanJobTicket object for the given scan settings.
 */
@Xerox
@Component
public class ScanJobTicketFactory {

    /**
     * Translates PaperCut color modes into STColorMode constants; inputOf dereferences the result,
     * so the color mode it receives must be one of these three.
     */
    private static final Map<ColorModeEnum, STColorMode> COLOR_MODE_MAP = new ImmutableMap.Builder<ColorModeEnum, STColorMode>()
            .put(BLACK_AND_WHITE, STColorMode.BLACK_AND_WHITE)
            .put(GRAYSCALE, STColorMode.GRAYSCALE)
            .put(COLOR, STColorMode.FULL_COLOR)
            .build();

    /**
     * Reverse of STResolutionType.resolutionOf: each DPI picks the constant whose string, such as
     * "200x200", becomes the ticket's resolution, so imageOptionsOf needs the DPI to be one of
     * these five.
     */
    private static final Map<DPIEnum, STResolutionType> RESOLUTION_TYPE_MAP = new ImmutableMap.Builder<DPIEnum, STResolutionType>()
            .put(_100, STResolutionType.RES_100_100)
            .put(_200, STResolutionType.RES_200_200)
            .put(_300, STResolutionType.RES_300_300)
            .put(_400, STResolutionType.RES_400_400)
            .put(_600, STResolutionType.RES_600_600)
            .build();

    /**
     * Only PDF, JPEG and TIFF are mapped, so PDFA1B is never chosen here and destinationDetailsOf
     * needs the file type to be one of these three.
     */
    private static final Map<FileTypeEnum, STDocumentFormat> DOCUMENT_FORMAT_MAP = new ImmutableMap.Builder<FileTypeEnum, STDocumentFormat>()
            .put(FileTypeEnum.PDF, STDocumentFormat.PDF)
            .put(FileTypeEnum.JPEG, STDocumentFormat.JFIFJPEG)
            .put(FileTypeEnum.TIFF, STDocumentFormat.TIFFV6)
            .build();

    /**
     * Chooses the media-size constant by paper size and by the orientation settled in
     * inputMediaSizeOf; A3, 11x17 and Legal map to the same constant for both orientations, while
     * A4, A5 and Letter pick one constant per orientation.
     */
    private static final Map<PaperSizeEnum, Map<OrientationEnum, MediaSizeType>> MEDIA_SIZE_TYPE_MAP = new ImmutableMap.Builder<PaperSizeEnum, Map<OrientationEnum, MediaSizeType>>()
            .put(A3, ImmutableMap.of(
                    LANDSCAPE, MediaSizeType.ISO_A3SEF,
                    PORTRAIT, MediaSizeType.ISO_A3SEF))
            .put(A4, ImmutableMap.of(
                    LANDSCAPE, MediaSizeType.ISO_A4SEF,
                    PORTRAIT, MediaSizeType.ISO_A4LEF))
            .put(A5, ImmutableMap.of(
                    LANDSCAPE, MediaSizeType.ISO_A5SEF,
                    PORTRAIT, MediaSizeType.ISO_A5LEF))
            .put(SIZE_11X17, ImmutableMap.of(
                    LANDSCAPE, MediaSizeType.NA_11X17SEF,
                    PORTRAIT, MediaSizeType.NA_11X17SEF))
            .put(LEGAL, ImmutableMap.of(
                    LANDSCAPE, MediaSizeType.NA_8_POINT_5X14SEF,
                    PORTRAIT, MediaSizeType.NA_8_POINT_5X14SEF))
            .put(LETTER, ImmutableMap.of(
                    LANDSCAPE, MediaSizeType.NA_8_POINT_5X11SEF,
                    PORTRAIT, MediaSizeType.NA_8_POINT_5X11LEF))
            .build();

    /**
     * Friendly name and destination type written into the destination of every ticket by
     * destinationDetailsOf and destinationOf.
     */
    public static final String DESTINATION_FRIENDLY_NAME = "PaperCut";

    public static final String DESTINATION_TYPE = "XrxScanWebService";

    public static final String DEFAULT_JOB_DESCRIPTION_TEMPLATE = "PaperCut scan job %d-%s";

    /**
     * Units string sent with each edge-erase value; the clamping bounds below are in the same
     * units.
     */
    private static final String EDGE_ERASE_UNITS = "mm";

    private static final int EDGE_ERASE_MINIMUM_VALUE = 0;

    private static final int EDGE_ERASE_MAXIMUM_VALUE = 50;

    /**
     * Source of per-device configuration: compression level, edge-erase width and the scanner's
     * maximum media size per feed orientation.
     */
    private final XeroxConvAuthManager manager;

    @Autowired
    public ScanJobTicketFactory(final XeroxConvAuthManager manager) {
        this.manager = manager;
    }

    /**
     * Builds the default job name from the template, e.g. device 42 gives "PaperCut scan job 42-"
     * followed by the current instant formatted as ISO_INSTANT in UTC, then delegates to the
     * three-argument overload.
     */
    public ScanJobTicket scanJobTicketOf(final long deviceId, final ScanSettings settings) {

        return scanJobTicketOf(deviceId, settings, String.format(
                DEFAULT_JOB_DESCRIPTION_TEMPLATE,
                deviceId,
                ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT)));
    }

    /**
     * Fills the job description and job processing from the settings; the settings pass through
     * jobProcessingOf, which may adjust the color mode before inputOf sees it.
     */
    public ScanJobTicket scanJobTicketOf(final long deviceId, final ScanSettings settings, final String jobName) {

        final ScanJobTicket ticket = new ScanJobTicket();
        ticket.setJobDescription(jobDescriptionOf(jobName));
        ticket.setJobProcessing(jobProcessingOf(
                deviceId,
                settings.getColorMode(),
                settings.getDuplexMode(),
                settings.getDpi(),
                settings.getFileType(),
                settings.getPaperSize(),
                settings.getOrientation()));

        return ticket;
    }

    ScanJobTicket.JobDescription jobDescriptionOf(final String jobName) {

        final ScanJobTicket.JobDescription jobDescription = new ScanJobTicket.JobDescription();
        jobDescription.setJobName(jobName);

        return jobDescription;
    }

    /**
     * The color mode is corrected only for the input section; the output still gets the original
     * fileType, so a black-and-white JPEG request yields a grayscale scan in JFIFJPEG format.
     * Callers of inputOf directly get no such correction.
     */
    ScanJobTicket.JobProcessing jobProcessingOf(
            final long deviceId,
            final ColorModeEnum colorMode,
            final DuplexModeEnum duplexMode,
            final DPIEnum dpi,
            final FileTypeEnum fileType,
            final PaperSizeEnum paperSize,
            final OrientationEnum orientation) {

        final ScanJobTicket.JobProcessing jobProcessing = new ScanJobTicket.JobProcessing();

        // If the colorMode is B&W but the document has a JPEG document format, use Grayscale mode instead.
        final ColorModeEnum correctedColorMode = BLACK_AND_WHITE.equals(colorMode) && FileTypeEnum.JPEG.equals(fileType) ?
                ColorModeEnum.GRAYSCALE :
                colorMode;

        jobProcessing.setInput(inputOf(
                deviceId,
                correctedColorMode,
                duplexMode,
                dpi,
                paperSize,
                orientation));
        // Output depends only on the file type: a fixed destination type and friendly name plus
        // the mapped document format.
        jobProcessing.setOutput(outputOf(fileType));

        return jobProcessing;
    }

    ScanJobTicket.JobProcessing.Input inputOf(
            final long deviceId,
            final ColorModeEnum colorMode,
            final DuplexModeEnum duplexMode,
            final DPIEnum dpi,
            final PaperSizeEnum paperSize,
            final OrientationEnum orientation) {

        final ScanJobTicket.JobProcessing.Input input = new ScanJobTicket.JobProcessing.Input();

        // Reads colorModeValue from the STColorMode mapped above; after the correction in
        // jobProcessingOf, BLACK_AND_WHITE reaches here only for non-JPEG output.
        input.setColorMode(COLOR_MODE_MAP.get(colorMode).colorModeValue);
        // Writes the string of the STSides chosen by sidesOf, so only "OneSided" or "TwoSided" can
        // appear.
        input.setSides(sidesOf(duplexMode).sidesValue);
        input.setImageOptions(imageOptionsOf(dpi));
        input.setLayoutAdjustment(layoutAdjustmentOf(
                deviceId,
                paperSize,
                orientation));

        // Set device-specific Scan Job ImageSettings for the given deviceId iff
        // there is a setting override found and it maps to a valid compression quality level, otherwise just use
        // the default setting.

        final Optional<STCompressionQuality> compressionQuality =
                getScanJobCompressionQuality(deviceId);

        compressionQuality.ifPresent(c -> input.setImageSettings(imageSettingsOf(c)));

        return input;
    }

    /**
     * Upper-cases the configured value so that, for example, "medium" or "Medium" both become
     * MEDIUM and map to MediumCompression; a value that matches no key yields an empty Optional
     * and no image settings.
     */
    private Optional<STCompressionQuality> getScanJobCompressionQuality(final long deviceId) {
        final String compressionConfigSetting = manager.getDeviceConfig(deviceId,
                "ext-device.xerox.integrated-scan-job-compression").toUpperCase();
        return Optional.ofNullable(STCompressionQuality.findByKey(compressionConfigSetting));
    }

    /**
     * Only ENABLED selects TWO_SIDED; every other duplex mode, including DISABLED, selects
     * ONE_SIDED, so the long- and short-edge variants are never produced.
     */
    STSides sidesOf(final DuplexModeEnum duplexMode) {
        return duplexMode.equals(DuplexModeEnum.ENABLED) ? STSides.TWO_SIDED : STSides.ONE_SIDED;
    }

    ScanJobTicket.JobProcessing.Input.LayoutAdjustment layoutAdjustmentOf(
            final long deviceId,
            final PaperSizeEnum paperSize,
            final OrientationEnum orientation) {

        final ScanJobTicket.JobProcessing.Input.LayoutAdjustment layoutAdjustment =
                new ScanJobTicket.JobProcessing.Input.LayoutAdjustment();

        // Any orientation other than PORTRAIT falls to LANDSCAPE. This uses the content
        // orientation unchanged, even when inputMediaSizeOf rotates the orientation used for the
        // media size.
        final STInputOrientationType orientationType = orientation.equals(OrientationEnum.PORTRAIT) ?
                STInputOrientationType.PORTRAIT : STInputOrientationType.LANDSCAPE;

        layoutAdjustment.setInputOrientation(orientationType.value);
        layoutAdjustment.setInputMediaSize(inputMediaSizeOf(deviceId, paperSize, orientation));
        layoutAdjustment.setInputEdgeErase(inputEdgeEraseOf(deviceId));

        return layoutAdjustment;
    }

    CTEdgeErase inputEdgeEraseOf(final long deviceId) {

        final CTInputEdgeErase inputEdgeErase = new CTInputEdgeErase();
        final CTEdgeErase edgeErase = new CTEdgeErase();
        final STInputEdgeEraseSettingsType edgeEraseSettingsType = new STInputEdgeEraseSettingsType();

        final int edgeEraseMillimeters = manager.getDeviceConfigInt(deviceId, "ext-device.xerox.edge-erase-millimeters", 0);
        // Starts from the configured value, which defaults to 0, and is replaced only when out of
        // range: 75 becomes 50, -5 becomes 0, 12 stays 12.
        BigInteger validatedEdgeEraseAmount = BigInteger.valueOf(edgeEraseMillimeters);

        // Min and Max values for edge erase are 0 to 50mm respectively, so we'll limit the input to what the printer
        // will accept.
        if (edgeEraseMillimeters < EDGE_ERASE_MINIMUM_VALUE) {
            validatedEdgeEraseAmount = BigInteger.valueOf(EDGE_ERASE_MINIMUM_VALUE);
        } else if (edgeEraseMillimeters > EDGE_ERASE_MAXIMUM_VALUE) {
            validatedEdgeEraseAmount = BigInteger.valueOf(EDGE_ERASE_MAXIMUM_VALUE);
        }

        edgeEraseSettingsType.setBottom(validatedEdgeEraseAmount);
        edgeEraseSettingsType.setTop(validatedEdgeEraseAmount);
        edgeEraseSettingsType.setLeft(validatedEdgeEraseAmount);
        edgeEraseSettingsType.setRight(validatedEdgeEraseAmount);

        inputEdgeErase.setSideEdgeEraseUnits(EDGE_ERASE_UNITS);
        inputEdgeErase.setManualValue(edgeEraseSettingsType);

        // Both sides share the one CTInputEdgeErase instance, so side 2 always carries the same
        // units and widths as side 1, and a later change to that object affects both.
        edgeErase.setSide1(inputEdgeErase);
        edgeErase.setSide2(inputEdgeErase);

        return edgeErase;
    }

    CTInputMediaSize inputMediaSizeOf(final long deviceId, final PaperSizeEnum paperSize,
            final OrientationEnum contentOrientation) {

        final CTInputMediaSize mediaSize = new CTInputMediaSize();

        // If the document won't fit the scanner's maximum media size for the feed orientation matching the
        // content orientation then we rotate the document, otherwise we just use the content orientation.

        final Map<FeedOrientation, PaperDimension> scannerMaxMediaSize =
                manager.getScannerMaxMediaSize(deviceId);
        final FeedOrientation feedOrientationToCheck = FeedOrientation.byOrientationEnum(contentOrientation);

        // With no maximum size for the feed orientation, the Optional is empty and the content
        // orientation is kept; a size whose test rejects the paper size switches to
        // contentOrientation.rotate(). For example, PORTRAIT A4 keeps PORTRAIT and maps to
        // ISO_A4LEF when it passes, and takes the rotated orientation otherwise.
        final OrientationEnum paperOrientation = Optional.ofNullable(scannerMaxMediaSize.get(feedOrientationToCheck))
                .filter(dim -> !dim.test(paperSize))
                .map(dim -> contentOrientation.rotate())
                .orElse(contentOrientation);

        // Unmapped paper sizes fall back to AUTO; a paperOrientation missing from the inner map
        // also does, because Optional.map turns a null result into empty.
        final MediaSizeType size = Optional.ofNullable(MEDIA_SIZE_TYPE_MAP.get(paperSize))
                .map(orientations -> orientations.get(paperOrientation))
                .orElse(MediaSizeType.AUTO);

        mediaSize.setMediaSizeType(size.mediaSize);

        return mediaSize;
    }

    ScanJobTicket.JobProcessing.Input.ImageOptions imageOptionsOf(final DPIEnum dpi) {

        final ScanJobTicket.JobProcessing.Input.ImageOptions imageOptions =
                new ScanJobTicket.JobProcessing.Input.ImageOptions();
        imageOptions.setResolution(RESOLUTION_TYPE_MAP.get(dpi).resolution);

        return imageOptions;
    }

    ScanJobTicket.JobProcessing.Output outputOf(final FileTypeEnum fileType) {

        final ScanJobTicket.JobProcessing.Output output = new ScanJobTicket.JobProcessing.Output();
        output.setDestination(destinationOf(fileType));

        return output;
    }

    CTDestination destinationOf(final FileTypeEnum fileType) {

        final CTDestination destination = new CTDestination();
        destination.setDestinationType(DESTINATION_TYPE);
        destination.setManualValue(destinationDetailsOf(fileType));

        return destination;
    }

    CTDestinationDetails destinationDetailsOf(final FileTypeEnum fileType) {

        final CTDestinationDetails destinationDetails = new CTDestinationDetails();
        destinationDetails.setFriendlyName(DESTINATION_FRIENDLY_NAME);
        destinationDetails.setDocumentFormat(DOCUMENT_FORMAT_MAP.get(fileType).formatValue);

        return destinationDetails;
    }

    /**
     * Always pairs the configured quality with LowCompatibility; inputOf calls this only when a
     * compression level is configured for the device.
     */
    ScanJobTicket.JobProcessing.Input.ImageSettings imageSettingsOf(final STCompressionQuality stCompressionQuality) {

        final ScanJobTicket.JobProcessing.Input.ImageSettings imageSettings =
                new ScanJobTicket.JobProcessing.Input.ImageSettings();

        imageSettings.setCompressionQualitySetting(
                compressionQualitySettingOf(stCompressionQuality, STCompressionCompatibility.LowCompatibility));
        return imageSettings;
    }

    ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting compressionQualitySettingOf(final STCompressionQuality compressionQuality,
                                                                                           final STCompressionCompatibility compressionCompatibility) {
        final ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting compressionQualitySetting =
                new ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting();

        // Sends the enum constant names, not the configuration keys: LowCompression becomes
        // "LowCompression", not "LOW".
        compressionQualitySetting.setCompressionQuality(compressionQuality.name());
        compressionQualitySetting.setCompressionCompatibility(compressionCompatibility.name());

        return compressionQualitySetting;
    }
}

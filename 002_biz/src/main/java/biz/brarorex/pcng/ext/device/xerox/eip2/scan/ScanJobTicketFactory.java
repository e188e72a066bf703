/*
 * Builds a Xerox EIP scan job ticket from PaperCut scan settings for one device. The public entry
 * points create the ticket, and the ticket gets a job name plus a processing section. The
 * processing section splits into input (color, sides, resolution, orientation and media size, and
 * optional compression) and output (a fixed web-service destination plus a document format). Enum
 * settings are translated through fixed immutable lookup tables. Two per-device values come from
 * the injected manager: the scanner's maximum media size per feed orientation, and a compression
 * setting. These can change the media size chosen and whether image settings are written.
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
import static com.papercut.server.lang.scan.FileTypeEnum.JPEG;
import static com.papercut.server.lang.scan.FileTypeEnum.PDF;
import static com.papercut.server.lang.scan.FileTypeEnum.TIFF;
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
import com.xerox.schemas.enterprise.eipjobmodel._1.CTInputMediaSize;
import com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Xerox
@Component
public class ScanJobTicketFactory {

    /**
     * Translates PaperCut color modes to ticket color modes; inputOf dereferences the lookup
     * result, so only these three modes are accepted.
     */
    private static final Map<ColorModeEnum, STColorMode> COLOR_MODE_MAP =
            ImmutableMap.of(BLACK_AND_WHITE, STColorMode.BLACK_AND_WHITE,
                    GRAYSCALE, STColorMode.GRAYSCALE,
                    COLOR, STColorMode.FULL_COLOR);

    /**
     * Only the five listed DPI values can be translated; imageOptionsOf dereferences the lookup
     * result directly.
     */
    private static final Map<DPIEnum, STResolutionType> RESOLUTION_TYPE_MAP =
            ImmutableMap.of(_100, STResolutionType.RES_100_100,
                    _200, STResolutionType.RES_200_200,
                    _300, STResolutionType.RES_300_300,
                    _400, STResolutionType.RES_400_400,
                    _600, STResolutionType.RES_600_600);

    /**
     * Maps each supported output file type to the ticket's document format; destinationDetailsOf
     * relies on the file type being one of these keys.
     */
    private static final Map<FileTypeEnum, STDocumentFormat> DOCUMENT_FORMAT_MAP =
            ImmutableMap.of(PDF, STDocumentFormat.PDF,
                    JPEG, STDocumentFormat.JFIFJPEG,
                    TIFF, STDocumentFormat.TIFFV6);

    /**
     * Keyed first by paper size, then by the orientation the paper is fed in. A3, 11x17 and Legal
     * give the short-edge-feed size for both orientations. A4, A5 and Letter switch between
     * short-edge and long-edge feed depending on orientation.
     */
    private static final Map<PaperSizeEnum, Map<OrientationEnum, MediaSizeType>> MEDIA_SIZE_TYPE_MAP =
            ImmutableMap.<PaperSizeEnum, Map<OrientationEnum, MediaSizeType>>builder()
                    .put(A3, ImmutableMap.of(
                            LANDSCAPE, MediaSizeType.ISO_A3SEF,
                            PORTRAIT, MediaSizeType.ISO_A3SEF
                    ))
                    .put(A4, ImmutableMap.of(
                            LANDSCAPE, MediaSizeType.ISO_A4SEF,
                            PORTRAIT, MediaSizeType.ISO_A4LEF
                    ))
                    .put(A5, ImmutableMap.of(
                            LANDSCAPE, MediaSizeType.ISO_A5SEF,
                            PORTRAIT, MediaSizeType.ISO_A5LEF
                    ))
                    .put(SIZE_11X17, ImmutableMap.of(
                            LANDSCAPE, MediaSizeType.NA_11X17SEF,
                            PORTRAIT, MediaSizeType.NA_11X17SEF
                    ))
                    .put(LEGAL, ImmutableMap.of(
                            LANDSCAPE, MediaSizeType.NA_8_POINT_5X14SEF,
                            PORTRAIT, MediaSizeType.NA_8_POINT_5X14SEF
                    ))
                    .put(LETTER, ImmutableMap.of(
                            LANDSCAPE, MediaSizeType.NA_8_POINT_5X11SEF,
                            PORTRAIT, MediaSizeType.NA_8_POINT_5X11LEF
                    ))
                    .build();

    public static final String DESTINATION_FRIENDLY_NAME = "PaperCut";
    public static final String DESTINATION_TYPE = "XrxScanWebService";

    /**
     * Filled with the device id and a timestamp, giving "PaperCut scan job 42-<instant>" for
     * device 42.
     */
    public static final String DEFAULT_JOB_DESCRIPTION_TEMPLATE = "PaperCut scan job %d-%s";

    private final XeroxConvAuthManager manager;

    @Autowired
    public ScanJobTicketFactory(XeroxConvAuthManager manager) {
        this.manager = manager;
    }

    public ScanJobTicket scanJobTicketOf(long deviceId, ScanSettings settings) {
        // ISO_INSTANT renders the current time in UTC with a trailing Z, so names are comparable
        // across server time zones.
        return scanJobTicketOf(deviceId, settings, String.format(DEFAULT_JOB_DESCRIPTION_TEMPLATE, deviceId, ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT)));
    }

    public ScanJobTicket scanJobTicketOf(long deviceId, ScanSettings settings, String jobName) {
        ScanJobTicket ticket = new ScanJobTicket();
        ticket.setJobDescription(jobDescriptionOf(jobName));
        // Every scan setting is read here; jobProcessingOf receives them unpacked so each can be
        // adjusted before translation.
        ticket.setJobProcessing(jobProcessingOf(deviceId, settings.getColorMode(), settings.getDuplexMode(), settings.getDpi(),
                settings.getFileType(), settings.getPaperSize(), settings.getOrientation()));
        return ticket;
    }

    ScanJobTicket.JobDescription jobDescriptionOf(String jobName) {
        ScanJobTicket.JobDescription jobDescription = new ScanJobTicket.JobDescription();
        jobDescription.setJobName(jobName);
        return jobDescription;
    }

    ScanJobTicket.JobProcessing jobProcessingOf(long deviceId, ColorModeEnum colorMode, DuplexModeEnum duplexMode, DPIEnum dpi,
            FileTypeEnum fileType, PaperSizeEnum paperSize, OrientationEnum orientation) {
        ScanJobTicket.JobProcessing jobProcessing = new ScanJobTicket.JobProcessing();
        // A black-and-white request with JPEG output is sent as grayscale. The ticket never pairs
        // JPEG with black-and-white. The output format stays JPEG because only the input side sees
        // the corrected mode.
        ColorModeEnum correctedColorMode =
                BLACK_AND_WHITE.equals(colorMode) && JPEG.equals(fileType) ? ColorModeEnum.GRAYSCALE : colorMode;
        jobProcessing.setInput(inputOf(deviceId, correctedColorMode, duplexMode, dpi, paperSize, orientation));
        jobProcessing.setOutput(outputOf(fileType));
        return jobProcessing;
    }

    ScanJobTicket.JobProcessing.Input inputOf(long deviceId, ColorModeEnum colorMode, DuplexModeEnum duplexMode, DPIEnum dpi, PaperSizeEnum paperSize,
            OrientationEnum orientation) {
        ScanJobTicket.JobProcessing.Input input = new ScanJobTicket.JobProcessing.Input();
        // The sides value comes from sidesOf, and the resolution from the DPI table.
        input.setColorMode(COLOR_MODE_MAP.get(colorMode).colorModeValue);
        input.setSides(sidesOf(duplexMode).sidesValue);
        input.setImageOptions(imageOptionsOf(dpi));
        input.setLayoutAdjustment(layoutAdjustmentOf(deviceId, paperSize, orientation));
        // Compression is optional. When the device setting names no known quality, the ticket
        // carries no ImageSettings element at all.
        Optional<STCompressionQuality> compressionQuality = getScanJobCompressionQuality(deviceId);
        compressionQuality.ifPresent(c -> input.setImageSettings(imageSettingsOf(c)));
        return input;
    }

    private Optional<STCompressionQuality> getScanJobCompressionQuality(long deviceId) {
        // The stored value is upper-cased before lookup, so the key match ignores case; findByKey
        // returning null yields an empty Optional.
        String compressionConfigSetting = manager.getDeviceConfig(deviceId, "ext-device.xerox.integrated-scan-job-compression").toUpperCase();
        return Optional.ofNullable(STCompressionQuality.findByKey(compressionConfigSetting));
    }

    STSides sidesOf(DuplexModeEnum duplexMode) {
        // Any value other than ENABLED, including DISABLED, gives one-sided scanning.
        return duplexMode.equals(DuplexModeEnum.ENABLED) ? STSides.TWO_SIDED : STSides.ONE_SIDED;
    }

    ScanJobTicket.JobProcessing.Input.LayoutAdjustment layoutAdjustmentOf(long deviceId, PaperSizeEnum paperSize, OrientationEnum orientation) {
        ScanJobTicket.JobProcessing.Input.LayoutAdjustment layoutAdjustment = new ScanJobTicket.JobProcessing.Input.LayoutAdjustment();
        // Non-portrait orientations are all sent as landscape. This is the content orientation as
        // requested, while the media size below may use a rotated feed orientation.
        STInputOrientationType orientationType = orientation.equals(PORTRAIT) ? STInputOrientationType.PORTRAIT : STInputOrientationType.LANDSCAPE;
        layoutAdjustment.setInputOrientation(orientationType.value);
        layoutAdjustment.setInputMediaSize(inputMediaSizeOf(deviceId, paperSize, orientation));
        return layoutAdjustment;
    }

    CTInputMediaSize inputMediaSizeOf(long deviceId, PaperSizeEnum paperSize, OrientationEnum contentOrientation) {
        CTInputMediaSize mediaSize = new CTInputMediaSize();
        // The device reports the largest paper it accepts for each feed orientation. A missing
        // entry leaves the requested orientation unchanged.
        Map<FeedOrientation, PaperDimension> scannerMaxMediaSize = manager.getScannerMaxMediaSize(deviceId);
        FeedOrientation feedOrientationToCheck = FeedOrientation.byOrientationEnum(contentOrientation);
        // The orientation is rotated only when a maximum dimension exists for the requested feed
        // orientation and that dimension rejects the paper size. Example: A4 portrait would map to
        // ISO_A4LEF, but if the portrait limit rejects A4 and rotate() yields LANDSCAPE, the paper
        // is fed short-edge as ISO_A4SEF.
        OrientationEnum paperOrientation = Optional.ofNullable(scannerMaxMediaSize.get(feedOrientationToCheck))
                .filter(dim -> !dim.test(paperSize))
                .map(dim -> contentOrientation.rotate())
                .orElse(contentOrientation);
        // An unlisted paper size falls back to AUTO, and so does a listed size whose inner map
        // lacks the orientation, because Optional.map turns the null lookup into empty.
        MediaSizeType size = Optional.ofNullable(MEDIA_SIZE_TYPE_MAP.get(paperSize))
                .map(orientations -> orientations.get(paperOrientation))
                .orElse(MediaSizeType.AUTO);
        mediaSize.setMediaSizeType(size.mediaSize);
        return mediaSize;
    }

    ScanJobTicket.JobProcessing.Input.ImageOptions imageOptionsOf(DPIEnum dpi) {
        ScanJobTicket.JobProcessing.Input.ImageOptions imageOptions = new ScanJobTicket.JobProcessing.Input.ImageOptions();
        // Resolution is the only image option written.
        imageOptions.setResolution(RESOLUTION_TYPE_MAP.get(dpi).resolution);
        return imageOptions;
    }

    ScanJobTicket.JobProcessing.Output outputOf(FileTypeEnum fileType) {
        ScanJobTicket.JobProcessing.Output output = new ScanJobTicket.JobProcessing.Output();
        output.setDestination(destinationOf(fileType));
        return output;
    }

    CTDestination destinationOf(FileTypeEnum fileType) {
        CTDestination destination = new CTDestination();
        // The destination is always the scan web-service type, with details given manually rather
        // than referring to a stored destination.
        destination.setDestinationType(DESTINATION_TYPE);
        destination.setManualValue(destinationDetailsOf(fileType));
        return destination;
    }

    CTDestinationDetails destinationDetailsOf(FileTypeEnum fileType) {
        CTDestinationDetails destinationDetails = new CTDestinationDetails();
        destinationDetails.setFriendlyName(DESTINATION_FRIENDLY_NAME);
        // The friendly name is fixed; only the document format varies with the file type.
        destinationDetails.setDocumentFormat(DOCUMENT_FORMAT_MAP.get(fileType).formatValue);
        return destinationDetails;
    }

    ScanJobTicket.JobProcessing.Input.ImageSettings imageSettingsOf(STCompressionQuality stCompressionQuality) {
        ScanJobTicket.JobProcessing.Input.ImageSettings imageSettings = new ScanJobTicket.JobProcessing.Input.ImageSettings();
        // Compatibility is always LowCompatibility; only the quality comes from the device
        // configuration.
        imageSettings.setCompressionQualitySetting(compressionQualitySettingOf(stCompressionQuality, STCompressionCompatibility.LowCompatibility));
        return imageSettings;
    }

    ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting compressionQualitySettingOf(STCompressionQuality compressionQuality, STCompressionCompatibility compressionCompatibility) {
        ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting compressionQualitySetting = new ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting();
        // Both values are written as the enum constant names, not through any value field the way
        // the other settings are.
        compressionQualitySetting.setCompressionQuality(compressionQuality.name());
        compressionQualitySetting.setCompressionCompatibility(compressionCompatibility.name());
        return compressionQualitySetting;
    }
}

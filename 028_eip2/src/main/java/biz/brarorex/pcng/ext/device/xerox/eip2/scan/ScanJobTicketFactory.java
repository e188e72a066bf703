/*
 * Builds a Xerox ScanJobTicket from PaperCut ScanSettings through a chain of small builder
 * methods, each filling one level of the ticket. scanJobTicketOf sets the job description and the
 * job processing. Processing splits into input (colour, sides, resolution, layout and optional
 * compression) and output (a fixed web-service destination carrying the document format). PaperCut
 * enum values are translated through static immutable lookup tables. Per-device values are read
 * from the injected XeroxConvAuthManager on every call: compression, edge-erase millimetres and
 * the scanner's maximum media sizes.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2MultiFunctionExtDevice;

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
 *
 * This class provides methods to convert {@link ScanSettings} to
 * {@link ScanJobTicket}
 */
@Xerox
@Component
public class ScanJobTicketFactory
{
    /**
     * Precondition: the colour mode must be one of these three keys, because inputOf dereferences
     * the lookup result directly.
     */
    private static final Map<ColorModeEnum, STColorMode> COLOR_MODE_MAP = ImmutableMap.of(
            ColorModeEnum.BLACK_AND_WHITE, STColorMode.BLACK_AND_WHITE,
            ColorModeEnum.GRAYSCALE, STColorMode.GRAYSCALE,
            ColorModeEnum.COLOR, STColorMode.FULL_COLOR );

    /**
     * Only these five DPI values map to a resolution; imageOptionsOf reads the result without a
     * null check.
     */
    private static final Map<DPIEnum, STResolutionType> RESOLUTION_TYPE_MAP = ImmutableMap.of(
            DPIEnum._100, STResolutionType.RES_100_100,
            DPIEnum._200, STResolutionType.RES_200_200,
            DPIEnum._300, STResolutionType.RES_300_300,
            DPIEnum._400, STResolutionType.RES_400_400,
            DPIEnum._600, STResolutionType.RES_600_600 );

    /**
     * JPEG becomes JFIF JPEG and TIFF becomes TIFF v6; only these three file types are accepted by
     * destinationDetailsOf.
     */
    private static final Map<FileTypeEnum, STDocumentFormat> DOCUMENT_FORMAT_MAP = ImmutableMap.of(
            FileTypeEnum.PDF, STDocumentFormat.PDF,
            FileTypeEnum.JPEG, STDocumentFormat.JFIFJPEG,
            FileTypeEnum.TIFF, STDocumentFormat.TIFFV6 );

    /**
     * A3, 11x17 and Legal map to the short-edge-feed type for both orientations. A4, A5 and Letter
     * map landscape to short-edge feed and portrait to long-edge feed. Paper sizes missing here
     * fall back to AUTO in inputMediaSizeOf.
     */
    private static final Map<PaperSizeEnum, Map<OrientationEnum, MediaSizeType>> MEDIA_SIZE_TYPE_MAP =
        ImmutableMap.<PaperSizeEnum, Map<OrientationEnum, MediaSizeType>>builder()
            .put( PaperSizeEnum.A3, ImmutableMap.of(
                            OrientationEnum.LANDSCAPE, MediaSizeType.ISO_A3SEF,
                            OrientationEnum.PORTRAIT, MediaSizeType.ISO_A3SEF ) )
            .put( PaperSizeEnum.A4, ImmutableMap.of(
                            OrientationEnum.LANDSCAPE, MediaSizeType.ISO_A4SEF,
                            OrientationEnum.PORTRAIT, MediaSizeType.ISO_A4LEF ) )
            .put( PaperSizeEnum.A5, ImmutableMap.of(
                            OrientationEnum.LANDSCAPE, MediaSizeType.ISO_A5SEF,
                            OrientationEnum.PORTRAIT, MediaSizeType.ISO_A5LEF ) )
            .put( PaperSizeEnum.SIZE_11X17, ImmutableMap.of(
                            OrientationEnum.LANDSCAPE, MediaSizeType.NA_11X17SEF,
                            OrientationEnum.PORTRAIT, MediaSizeType.NA_11X17SEF ) )
            .put( PaperSizeEnum.LEGAL, ImmutableMap.of(
                            OrientationEnum.LANDSCAPE, MediaSizeType.NA_8_POINT_5X14SEF,
                            OrientationEnum.PORTRAIT, MediaSizeType.NA_8_POINT_5X14SEF ) )
            .put( PaperSizeEnum.LETTER, ImmutableMap.of(
                            OrientationEnum.LANDSCAPE, MediaSizeType.NA_8_POINT_5X11SEF,
                            OrientationEnum.PORTRAIT, MediaSizeType.NA_8_POINT_5X11LEF ) )
            .build();


    public static final String DESTINATION_FRIENDLY_NAME = "PaperCut";
    public static final String DESTINATION_TYPE = "XrxScanWebService";
    /**
     * The %d takes the device id and the %s an ISO instant; for example device 42 gives "PaperCut
     * scan job 42-" followed by the current UTC instant.
     */
    public static final String DEFAULT_JOB_DESCRIPTION_TEMPLATE = "PaperCut scan job %d-%s";

    /**
     * Edge erase is clamped to 0 through 50 millimetres, and the minimum also serves as the
     * fallback when the device has no value configured.
     */
    private static final String EDGE_ERASE_UNITS = "mm";
    private static final int EDGE_ERASE_MINIMUM_VALUE = 0;
    private static final int EDGE_ERASE_MAXIMUM_VALUE = 50;

    /**
     * Source of per-device configuration and of the scanner maximum media sizes; it is read on
     * every build, so configuration changes apply to the next ticket.
     */
    private final XeroxConvAuthManager manager;

    @Autowired
    public ScanJobTicketFactory(final XeroxConvAuthManager manager)
    {
        this.manager = manager;
    }

    /**
     * Converts {@link ScanSettings} to {@link ScanJobTicket}
     * 
     * @param deviceId deviceId
     * @param settings what to use
     * @return a scan job ticket
     */
    public ScanJobTicket scanJobTicketOf( final long deviceId, final ScanSettings settings )
    {
        // Generates a default job name from the device id and the current time, then delegates to
        // the three-argument form.
        return scanJobTicketOf(
            deviceId,
            settings,
            String.format( DEFAULT_JOB_DESCRIPTION_TEMPLATE, deviceId, ZonedDateTime.now().format( DateTimeFormatter.ISO_INSTANT ) ) );
    }

    /**
     * Converts a {@link ScanSettings} to {@link ScanJobTicket}
     * 
     * @param deviceId deviceId
     * @param settings what to use
     * @param jobName name for the job
     * @return a scan job ticket
     */
    public ScanJobTicket scanJobTicketOf( final long deviceId, final ScanSettings settings, final String jobName )
    {
        // Only the description and processing sections are filled; the individual settings are
        // unpacked here so the builders below stay independent of ScanSettings.
        final ScanJobTicket ticket = new ScanJobTicket();
        ticket.setJobDescription( jobDescriptionOf( jobName ) );
        ticket.setJobProcessing( jobProcessingOf( deviceId,
                                                  settings.getColorMode(), settings.getDuplexMode(), settings.getDpi(), settings.getFileType(),
                                                  settings.getPaperSize(), settings.getOrientation() ) );
        return ticket;
    }

    /**
     * The job name is stored as given, with no validation.
     */
    ScanJobTicket.JobDescription jobDescriptionOf( final String jobName )
    {
        final ScanJobTicket.JobDescription jobDescription = new ScanJobTicket.JobDescription();
        jobDescription.setJobName( jobName );
        return jobDescription;
    }

    ScanJobTicket.JobProcessing jobProcessingOf( final long deviceId,
                                                 final ColorModeEnum colorMode, final DuplexModeEnum duplexMode,
                                                 final DPIEnum dpi, final FileTypeEnum fileType, final PaperSizeEnum paperSize,
                                                 OrientationEnum orientation )
    {
        final ScanJobTicket.JobProcessing jobProcessing = new ScanJobTicket.JobProcessing();
        // Certain options are not valid for file types
        final ColorModeEnum correctedColorMode = ( ColorModeEnum.BLACK_AND_WHITE.equals( colorMode )
                && FileTypeEnum.JPEG.equals( fileType ) ) ?
                        ColorModeEnum.GRAYSCALE : colorMode;
        // Only the input side sees the corrected colour mode: BLACK_AND_WHITE with JPEG becomes
        // GRAYSCALE, while BLACK_AND_WHITE with PDF or TIFF stays as it is. The output depends on
        // the file type alone.
        jobProcessing.setInput( inputOf( deviceId, correctedColorMode, duplexMode, dpi, paperSize, orientation ) );
        jobProcessing.setOutput( outputOf( fileType ) );
        return jobProcessing;
    }

    ScanJobTicket.JobProcessing.Input inputOf( final long deviceId,
                                               final ColorModeEnum colorMode, final DuplexModeEnum duplexMode,
                                               final DPIEnum dpi,
                                               final PaperSizeEnum paperSize, final OrientationEnum orientation )
    {
        final ScanJobTicket.JobProcessing.Input input = new ScanJobTicket.JobProcessing.Input();
        // The map holds enum constants, and the ticket receives their colorModeValue strings
        // rather than the constants themselves.
        input.setColorMode( COLOR_MODE_MAP.get( colorMode ).colorModeValue );
        input.setSides( sidesOf( duplexMode ).sidesValue );
        input.setImageOptions( imageOptionsOf( dpi ) );
        input.setLayoutAdjustment( layoutAdjustmentOf( deviceId, paperSize, orientation ) );

        // Compression is optional: ImageSettings is set only when the device's configured value
        // resolves to a known quality, and otherwise it is left unset on the ticket.
        final Optional<STCompressionQuality> compressionQuality = getScanJobCompressionQuality( deviceId );

        compressionQuality.ifPresent( c -> input.setImageSettings( imageSettingsOf( c ) ) );

        return input;
    }

    /**
     * The configured string is uppercased before findByKey, so matching ignores case, and a null
     * lookup result becomes an empty Optional.
     */
    private Optional<STCompressionQuality> getScanJobCompressionQuality( final long deviceId )
    {
        // Work out the compression level, if specified.
        final String compressionConfigSetting = manager.getDeviceConfig( deviceId,
                XeroxEip2MultiFunctionExtDevice.CONFIG_INTEGRATED_SCAN_JOB_COMPRESSION ).toUpperCase();

        return Optional.ofNullable( STCompressionQuality.findByKey( compressionConfigSetting ) );
    }

    STSides sidesOf( final DuplexModeEnum duplexMode )
    {
        // Only ENABLED gives two-sided scanning; every other duplex value gives one-sided.
        return duplexMode.equals( DuplexModeEnum.ENABLED ) ? STSides.TWO_SIDED : STSides.ONE_SIDED;
    }

    ScanJobTicket.JobProcessing.Input.LayoutAdjustment layoutAdjustmentOf( final long deviceId,
                                                                           final PaperSizeEnum paperSize,
                                                                           final OrientationEnum orientation )
    {
        final ScanJobTicket.JobProcessing.Input.LayoutAdjustment layoutAdjustment = new ScanJobTicket.JobProcessing.Input.LayoutAdjustment();

        // Any orientation other than PORTRAIT is sent as landscape.
        final STInputOrientationType orientationType =
                orientation.equals( OrientationEnum.PORTRAIT ) ? STInputOrientationType.PORTRAIT : STInputOrientationType.LANDSCAPE;

        layoutAdjustment.setInputOrientation( orientationType.value );
        // The original content orientation is passed on, and inputMediaSizeOf may rotate it before
        // choosing the media type.
        layoutAdjustment.setInputMediaSize( inputMediaSizeOf( deviceId, paperSize, orientation ) );
        layoutAdjustment.setInputEdgeErase( inputEdgeEraseOf( deviceId ) );
        return layoutAdjustment;

    }

    CTEdgeErase inputEdgeEraseOf( final long deviceId )
    {
        final CTInputEdgeErase inputEdgeErase = new CTInputEdgeErase();
        final CTEdgeErase edgeErase = new CTEdgeErase();
        final STInputEdgeEraseSettingsType edgeEraseSettingsType = new STInputEdgeEraseSettingsType();

        // The device value is clamped by the branches below; for example 75 becomes 50, -3 becomes
        // 0 and 10 stays 10.
        final int edgeEraseMillimeters = manager.getDeviceConfigInt( deviceId,
                XeroxEip2MultiFunctionExtDevice.CONFIG_EDGE_ERASE_MILLIMETERS, EDGE_ERASE_MINIMUM_VALUE );
        BigInteger validatedEdgeEraseAmount = BigInteger.valueOf( edgeEraseMillimeters );

        // Limit the value to manual only - this ensures the same amount of edge erase for
        // Either the top or the bottom, so that the orientation of the paper is irrelevant.
        if( edgeEraseMillimeters < EDGE_ERASE_MINIMUM_VALUE )
        {
            validatedEdgeEraseAmount = BigInteger.valueOf( EDGE_ERASE_MINIMUM_VALUE );
        }
        else if( edgeEraseMillimeters > EDGE_ERASE_MAXIMUM_VALUE )
        {
            validatedEdgeEraseAmount = BigInteger.valueOf( EDGE_ERASE_MAXIMUM_VALUE );
        }

        // The same amount is applied to all four edges, so the result is the same whichever way
        // the page is fed.
        edgeEraseSettingsType.setBottom( validatedEdgeEraseAmount );
        edgeEraseSettingsType.setTop( validatedEdgeEraseAmount );
        edgeEraseSettingsType.setLeft( validatedEdgeEraseAmount );
        edgeEraseSettingsType.setRight( validatedEdgeEraseAmount );

        inputEdgeErase.setSideEdgeEraseUnits( EDGE_ERASE_UNITS );
        inputEdgeErase.setManualValue( edgeEraseSettingsType );

        // A single CTInputEdgeErase instance serves both sides, so side 1 and side 2 always carry
        // identical settings.
        edgeErase.setSide1( inputEdgeErase );
        edgeErase.setSide2( inputEdgeErase );

        return edgeErase;
    }

    CTInputMediaSize inputMediaSizeOf( final long deviceId, final PaperSizeEnum paperSize,
                                       final OrientationEnum contentOrientation )
    {
        final CTInputMediaSize mediaSize = new CTInputMediaSize();

        // Use the rotated orientation when the paper fails the scanner's maximum media size
        // for this feed orientation.
        final Map<FeedOrientation, PaperDimension> scannerMaxMediaSize = manager.getScannerMaxMediaSize( deviceId );
        // Only the maximum dimension registered for the content's own feed orientation is checked.
        // If none is registered, the orientation is kept.
        final FeedOrientation feedOrientationToCheck = FeedOrientation.byOrientationEnum( contentOrientation );

        // Rotation happens only when a maximum exists and its test rejects the paper size. For
        // example, an A4 portrait page that fails the check is looked up under the rotated
        // orientation instead of PORTRAIT, which changes ISO_A4LEF to the rotated entry.
        final OrientationEnum paperOrientation = Optional.ofNullable( scannerMaxMediaSize.get( feedOrientationToCheck ) )
                .filter( dim -> !dim.test( paperSize ) )
                .map( dim -> contentOrientation.rotate() )
                .orElse( contentOrientation );

        // For A3, 11x17 and Legal, rotating changes nothing, because both orientations map to the
        // same type.
        final MediaSizeType size = Optional.ofNullable( MEDIA_SIZE_TYPE_MAP.get( paperSize ) )
                .map( orientations -> orientations.get( paperOrientation ) )
                .orElse( MediaSizeType.AUTO );

        mediaSize.setMediaSizeType( size.mediaSize );

        return mediaSize;
    }

    ScanJobTicket.JobProcessing.Input.ImageOptions imageOptionsOf( final DPIEnum dpi )
    {
        final ScanJobTicket.JobProcessing.Input.ImageOptions imageOptions = new ScanJobTicket.JobProcessing.Input.ImageOptions();
        // The ticket carries the resolution string of the mapped type, not the DPI enum.
        imageOptions.setResolution( RESOLUTION_TYPE_MAP.get( dpi ).resolution );
        return imageOptions;
    }

    ScanJobTicket.JobProcessing.Output outputOf( final FileTypeEnum fileType )
    {
        final ScanJobTicket.JobProcessing.Output output = new ScanJobTicket.JobProcessing.Output();
        output.setDestination( destinationOf( fileType ) );
        return output;
    }

    /**
     * Every ticket targets the same fixed destination type; only the document format varies.
     */
    CTDestination destinationOf( final FileTypeEnum fileType )
    {
        final CTDestination destination = new CTDestination();
        destination.setDestinationType( DESTINATION_TYPE );
        destination.setManualValue( destinationDetailsOf( fileType ) );
        return destination;
    }

    CTDestinationDetails destinationDetailsOf( final FileTypeEnum fileType )
    {
        final CTDestinationDetails destinationDetails = new CTDestinationDetails();
        destinationDetails.setFriendlyName( DESTINATION_FRIENDLY_NAME );
        // The document format is the one free field; the friendly name is the fixed constant.
        destinationDetails.setDocumentFormat( DOCUMENT_FORMAT_MAP.get( fileType ).formatValue );
        return destinationDetails;
    }

    /**
     * Compatibility is always LowCompatibility, and only the quality varies with device
     * configuration.
     */
    ScanJobTicket.JobProcessing.Input.ImageSettings imageSettingsOf( final STCompressionQuality stCompressionQuality )
    {
        final ScanJobTicket.JobProcessing.Input.ImageSettings imageSettings = new ScanJobTicket.JobProcessing.Input.ImageSettings();
        imageSettings.setCompressionQualitySetting( compressionQualitySettingOf( stCompressionQuality,
                STCompressionCompatibility.LowCompatibility ) );
        return imageSettings;

    }

    ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting compressionQualitySettingOf(
                    final STCompressionQuality compressionQuality,
                    final STCompressionCompatibility compressionCompatibility )
    {
        final ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting compressionQualitySetting = new ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting();
        // The ticket receives the enum constant names, not the configuration strings that were
        // used to look the quality up.
        compressionQualitySetting.setCompressionQuality( compressionQuality.name() );
        compressionQualitySetting.setCompressionCompatibility( compressionCompatibility.name() );
        return compressionQualitySetting;
    }
}

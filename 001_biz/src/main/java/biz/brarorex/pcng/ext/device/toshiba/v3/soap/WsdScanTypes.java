package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ADFEntryType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ADFType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.Adjustment1000Type;
import com.microsoft.schemas.windows._2006._08.wdp.scan.Adjustment100Type;
import com.microsoft.schemas.windows._2006._08.wdp.scan.BoolExtType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CancelJobRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ColorEntriesType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ColorJobType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ColorWKVType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CompressionQualityFactorType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ContentTypeTicketType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ContentTypeWKVType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CreateScanJobRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CreateScanJobResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentDescriptionType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatExtType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentInputSizeType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentInputSourceType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentInputSourceWKVType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentParametersType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ExposureSettingsType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.FilmScanModeType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.FilmScanModeWKVType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ImagesToTransferType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.JobDescriptionType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.MediaSideType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.MediaSidesType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ResolutionPairExtType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.RetrieveImageRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.RotationType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScalingRangeType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScalingType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScanExposureType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScanTicketType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerConfigurationType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.String255ExtType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ValidateScanTicketRequestType;
import com.papercut.device.web.scan.ScanInputSource;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for the various WSD scan mode constructs required when creating a WSD scan job.
 */
public final class WsdScanTypes {
    private static final Logger logger = LoggerFactory.getLogger(WsdScanTypes.class);

    /** WSD Scan namespace URI. */
    final static String SCAN_NAMESPACE_URI = "http://schemas.microsoft.com/windows/2006/08/wdp/scan";

    /** Wrapper for {@code true} value used in JAXB object construction. */
    private static final BoolExtType TRUE_WRAPPER = new BoolExtType();
    static {
        TRUE_WRAPPER.setValue(true);
    }
    /** Wrapper for {@code false} value used in JAXB object construction. */
    private static final BoolExtType FALSE_WRAPPER = new BoolExtType();
    static {
        FALSE_WRAPPER.setValue(false);
    }
    
    /** Native WSD scanner option - no brightness or contrast adjustment. */
    private static final Adjustment1000Type NO_ADJUSTMENT_1000 = new Adjustment1000Type();
    /** Native WSD scanner option - no sharpness adjustment. */
    private static final Adjustment100Type NO_ADJUSTMENT_100 = new Adjustment100Type();


    /** Text used when setting the job information field in a WSD scan job ticket job description element. */
    private static final String PAPERCUT_JOB_INFO = "PaperCut Scan Job";
    /** Prefix for text used when setting the job name field in a WSD scan job ticket job description element. */
    private static final String PAPERCUT_JOB_NAME_PREFIX = "PaperCut Scan Job for ";
    /**
     * Prefix for text used when setting the document name field in a document description element of a retrieve image
     * request.
     */
    private static final String PAPERCUT_DOCUMENT_NAME_PREFIX = "PaperCut Document for ";

    /** Multiply by this factor when working with {@code DimensionsType} units. */
    private static final double DIMENSIONS_TYPE_UNIT_FACTOR = 1000;

    /** Maximum device width (in thousandths of an inch) at or below which portrait pages are rotated. */
    private static final int SIZE_WIDTH_LETTER = 8500;

    /** Color mode preferences used when setting the color processing property of the scan ticket. */
    private static final Map<ColorModeEnum, List<ColorWKVType>> COLOR_PREFS =
        ImmutableMap.<ColorModeEnum, List<ColorWKVType>>builder()
            .put(ColorModeEnum.COLOR,
                ImmutableList.of(ColorWKVType.RGB_24, ColorWKVType.RGB_48, ColorWKVType.RG_BA_32,
                    ColorWKVType.RG_BA_64))
            .put(ColorModeEnum.GRAYSCALE,
                ImmutableList.of(ColorWKVType.GRAYSCALE_16, ColorWKVType.GRAYSCALE_8, ColorWKVType.GRAYSCALE_4))
            .put(ColorModeEnum.BLACK_AND_WHITE, Collections.singletonList(ColorWKVType.BLACK_AND_WHITE_1)).build();

    /** The set of WSD document format values which support only black-and-white scanning. */
    private static final Set<WsdDocumentFormat> BLACK_AND_WHITE_ONLY_DOC_FORMATS = ImmutableSet.of(
        WsdDocumentFormat.TIFF_MULTI_G_4, WsdDocumentFormat.TIFF_MULTI_G_3_MH,
        WsdDocumentFormat.TIFF_SINGLE_G_4, WsdDocumentFormat.TIFF_SINGLE_G_3_MH);
    /** The set of file types that do not support black-and-white scanning. */
    private static final Set<FileTypeEnum> NOT_BLACK_AND_WHITE_DOC_FORMATS = ImmutableSet.of(FileTypeEnum.JPEG);

    /**
     * This class holds static factory methods only and is never instantiated.
     */
    private WsdScanTypes() {
    }

    private static JobDescriptionType jobDescriptionOf(final String username) {
        final JobDescriptionType desc = new JobDescriptionType();
        desc.setJobInformation(wrap(PAPERCUT_JOB_INFO));
        // A null username is concatenated as the text "null" in the job name, but it is passed as
        // null to the originating user name.
        desc.setJobName(wrap(PAPERCUT_JOB_NAME_PREFIX + username));
        desc.setJobOriginatingUserName(wrap(username));
        return desc;
    }

    /**
     * rotatePage is passed to both the input size and the rotation, so the swapped dimensions and
     * the 90 degree rotation always appear together.
     */
    private static DocumentParametersType documentParametersOf(final ScanSettings settings,
                                                               final ScannerConfigurationType config,
                                                               final ScanInputSource inputSource,
                                                               final ToshibaScanConfig scanConfig,
                                                               final boolean rotatePage) {
        DocumentParametersType params = new DocumentParametersType();
        params.setCompressionQualityFactor(compressionOf(settings, scanConfig));
        params.setContentType(contentTypeOf(settings));
        params.setExposure(exposureOf());
        params.setFilmScanMode(filmScanModeOf(settings));
        params.setFormat(formatOf(settings, config, scanConfig));
        params.setImagesToTransfer(imagesOf());
        params.setInputSize(inputSizeOf(settings, rotatePage));
        params.setInputSource(inputSourceOf(settings, inputSource));
        params.setMediaSides(mediaSidesOf(settings, config));
        params.setRotation(rotationOf(settings, rotatePage));
        params.setScaling(scalingOf(settings));
        return params;
    }

    private static DocumentFormatType formatOf(final ScanSettings settings,
                                               final ScannerConfigurationType config,
                                               final ToshibaScanConfig scanConfig) {

        // These are the formats the device advertises. A value that fromXmlValue cannot map ends
        // up as whatever that method returns for it, and is then compared against desiredFormats.
        final Set<WsdDocumentFormat> supportedFormats = config.getDeviceSettings().getFormatsSupported()
            .getFormatValue().stream().map(fv -> WsdDocumentFormat.fromXmlValue(fv.getValue())).collect(Collectors.toSet());
        final DocumentFormatType formatWrapper = new DocumentFormatType();

        final FileTypeEnum fileType = settings.getFileType();
        final String preferredXmlValue = scanConfig.getPreferredXmlFileValue(fileType);

        // The desired formats for the file type, with the configured preferred format first
        final List<WsdDocumentFormat> desiredFormats = WsdDocumentFormat.preferredFormatsReorder(fileType, preferredXmlValue);

        // The first entry of desiredFormats that passes every check wins, so the configured
        // preferred format is used whenever the device lists it and it suits the color mode and
        // OCR setting. If nothing passes, get() throws NoSuchElementException and no ticket is
        // built.
        final WsdDocumentFormat format = desiredFormats.stream().filter(desiredFormat -> {
            // Only return formats which are supported and which meet color and OCR requirements
            return supportedFormats.contains(desiredFormat) &&
                    isValidDocFormatAndColor(settings.getColorMode(), desiredFormat) &&
                    (!scanConfig.isDisableOCR() || !desiredFormat.doesOCR);
        }).findFirst().get();

        formatWrapper.setValue(format.xmlValue);
        return formatWrapper;
    }

    /**
     * A format must pass the file-type check, and the G3/G4 TIFF formats are accepted only when
     * the color mode is BLACK_AND_WHITE.
     */
    private static boolean isValidDocFormatAndColor(ColorModeEnum colorMode, WsdDocumentFormat docFormat) {
        return isValidFileFormatAndColor(colorMode, docFormat.fileType)
                && (ColorModeEnum.BLACK_AND_WHITE.equals(colorMode)
                    || !BLACK_AND_WHITE_ONLY_DOC_FORMATS.contains(docFormat));
    }

    /**
     * Only the BLACK_AND_WHITE plus JPEG pairing is rejected; every other color mode accepts any
     * file type.
     */
    public static boolean isValidFileFormatAndColor(ColorModeEnum colorMode, FileTypeEnum fileType) {
        return !ColorModeEnum.BLACK_AND_WHITE.equals(colorMode) || !NOT_BLACK_AND_WHITE_DOC_FORMATS.contains(fileType);
    }

    static CompressionQualityFactorType compressionOf(final ScanSettings settings, final ToshibaScanConfig scanConfig) {
        CompressionQualityFactorType compression = new CompressionQualityFactorType();
        // The compression factor depends only on the file type, as configured in scanConfig.
        compression.setValue(scanConfig.getCompressionQualityFactor(settings.getFileType()).getValue());
        return compression;
    }

    private static ImagesToTransferType imagesOf() {
        return null;
    }

    private static DocumentInputSourceType inputSourceOf(final ScanSettings settings, final ScanInputSource inputSource) {
        DocumentInputSourceType wsdInputSource = new DocumentInputSourceType();
        wsdInputSource.setValue(toWsdInputSource(settings, inputSource).value());
        return wsdInputSource;
    }

    /**
     * The device's final parameters can differ from the requested ticket, so callers should read
     * the source and format from here rather than from the request.
     */
    private static DocumentInputSourceWKVType finalWsdInputSourceOf(final CreateScanJobResponseType createJobResponse) {
        // DocumentFinalParameter contains what the scanner says it will *really* use
        return DocumentInputSourceWKVType.fromValue(
            createJobResponse.getDocumentFinalParameters().getInputSource().getValue());
    }

    /**
     * A null source, or any constant other than FEEDER or PLATEN, throws IllegalArgumentException.
     */
    private static DocumentInputSourceWKVType toWsdInputSource(final ScanSettings settings, final ScanInputSource internalSource) {
        if (internalSource != null) {
            final DocumentInputSourceWKVType type;
            switch (internalSource) {
                case FEEDER:
                    // Duplex only affects the feeder; a platen job ignores the duplex setting.
                    final boolean duplex = DuplexModeEnum.ENABLED.equals(settings.getDuplexMode());
                    type = duplex ? DocumentInputSourceWKVType.ADF_DUPLEX : DocumentInputSourceWKVType.ADF;
                    break;
                case PLATEN:
                    type = DocumentInputSourceWKVType.PLATEN;
                    break;
                default:
                    throw new IllegalArgumentException("Unkown image source: " + internalSource);
            }
            return type;
        } else {
            throw new IllegalArgumentException("Unkown image source: " + internalSource);
        }
    }

    /**
     * ADF and ADF_DUPLEX both map back to FEEDER, so duplex is not recoverable from the internal
     * source. A null source throws IllegalArgumentException rather than returning null.
     */
    private static ScanInputSource toInternalInputSource(final DocumentInputSourceWKVType wsdSource) {
        if (wsdSource != null) {
            final ScanInputSource source;
            switch (wsdSource) {
                case ADF:
                case ADF_DUPLEX:
                    source = ScanInputSource.FEEDER;
                    break;
                case PLATEN:
                    source = ScanInputSource.PLATEN;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown image source: " + wsdSource);
            }
            return source;
        } else {
            throw new IllegalArgumentException("Unknown image source: " + wsdSource);
        }
    }

    static ScanInputSource finalInputSourceOf(final CreateScanJobResponseType createJobResponse) {
        return toInternalInputSource(finalWsdInputSourceOf(createJobResponse));
    }

    static WsdDocumentFormat finalWsdFileTypeOf(final CreateScanJobResponseType createJobResponse) {
        final DocumentFormatExtType formatWrapper= createJobResponse.getDocumentFinalParameters().getFormat();
        return WsdDocumentFormat.fromXmlValue(formatWrapper.getValue());
    }

    static FileTypeEnum toInternalFileType(final DocumentFormatExtType wsdFormatWrapper) {
        return WsdDocumentFormat.fromXmlValue(wsdFormatWrapper.getValue()).fileType;
    }

    static FileTypeEnum finalFileTypeOf(final CreateScanJobResponseType createJobResponse) {
        return finalWsdFileTypeOf(createJobResponse).fileType;
    }

    private static FilmScanModeType filmScanModeOf(ScanSettings settings) {
        FilmScanModeType fsm = new FilmScanModeType();
        // Film scan mode is always NOT_APPLICABLE; the settings are not consulted.
        fsm.setValue(FilmScanModeWKVType.NOT_APPLICABLE.value());
        return fsm;
    }

    private static ContentTypeTicketType contentTypeOf(final ScanSettings settings) {
        ContentTypeTicketType contentType = new ContentTypeTicketType();
        // Content type is always TEXT, whatever the scan settings.
        contentType.setValue(ContentTypeWKVType.TEXT.value());
        return contentType;
    }

    /**
     * Constructs the {@link DocumentInputSizeType} object which represents the size of the page to scan.
     * 
     * @param settings the scan settings from the user.
     * @param rotatePage If false, then get the requested page size from the scan settings and use it as is. If true,
     *            return a {@link DocumentInputSizeType} that represents a size turned 90 degrees.
     * @return An instance of {@link DocumentInputSizeType} that contains the {@link DimensionsType} that represents the
     *         width & height of the given paper size.
     */
    static DocumentInputSizeType inputSizeOf(final ScanSettings settings, boolean rotatePage) {
        DocumentInputSizeType inputSize = new DocumentInputSizeType();
        DimensionsType dimensions = new DimensionsType();

        PaperSizeEnum paperSize = settings.getPaperSize();
        // Rotation forces landscape dimensions even for a portrait request. For an 8.5 x 11 inch
        // size that is rotated, width becomes 11000 and height 8500.
        final boolean landscape = rotatePage || OrientationEnum.LANDSCAPE.equals(settings.getOrientation());

        final double width = landscape ? paperSize.getHeightIN() : paperSize.getWidthIN();
        final double height = landscape ? paperSize.getWidthIN() : paperSize.getHeightIN();

        // wrap(double) rounds to the nearest whole thousandth of an inch, so 8.27 inches is sent
        // as 8270.
        dimensions.setWidth(wrap(width * DIMENSIONS_TYPE_UNIT_FACTOR));
        dimensions.setHeight(wrap(height * DIMENSIONS_TYPE_UNIT_FACTOR));
        inputSize.setInputMediaSize(dimensions);

        return inputSize;
    }

    private static ScanExposureType exposureOf() {
        ScanExposureType exposure = new ScanExposureType();
        ExposureSettingsType expoSettings = new ExposureSettingsType();
        expoSettings.setBrightness(NO_ADJUSTMENT_1000);
        expoSettings.setContrast(NO_ADJUSTMENT_1000);
        expoSettings.setSharpness(NO_ADJUSTMENT_100);

        exposure.setExposureSettings(expoSettings);
        return exposure;
    }

    private static ScalingType scalingOf(final ScanSettings settings) {
        ScalingType scaling = new ScalingType();
        // A value of 100 in both directions requests no scaling.
        scaling.setScalingHeight(wrapScaling(100));
        scaling.setScalingWidth(wrapScaling(100));
        return scaling;
    }

    private static RotationType rotationOf(final ScanSettings settings, boolean rotatePage) {
        // WSD rotation values are sent as strings: "90" when the page is rotated and "0"
        // otherwise.
        String ROTATION_NONE = "0";
        String ROTATION_90 = "90";
        RotationType rotation = new RotationType();
        rotation.setValue(rotatePage ? ROTATION_90 : ROTATION_NONE);
        return rotation;
    }

    private static MediaSidesType mediaSidesOf(final ScanSettings settings, final ScannerConfigurationType config) {
        MediaSidesType mediaSides = new MediaSidesType();
        MediaSideType front = new MediaSideType();
        front.setColorProcessing(colorProcessingOf(settings, config));
        front.setResolution(resolutionOf(settings));
        // Only the front side is described; color and resolution set here apply to the whole job
        // request.
        mediaSides.setMediaFront(front);
        return mediaSides;
    }

    private static ColorJobType colorProcessingOf(final ScanSettings settings, final ScannerConfigurationType config) {
        // The supported set is the union of platen, ADF back and ADF front colors, whatever input
        // source the job uses. The fallback must be a mutable HashSet because addAll follows; an
        // immutable empty set here would make addAll throw.
        final Set<ColorWKVType> supportedColors = Optional.ofNullable(config.getPlaten())
            .map(platen -> getInputSourceColors(platen.getPlatenColor()))
            .orElse(new HashSet<>());
        supportedColors.addAll(Optional.ofNullable(config.getADF())
            .map(ADFType::getADFBack)
            .map(WsdScanTypes::getFeederColors)
            .orElse(Collections.emptySet()));
        supportedColors.addAll(Optional.ofNullable(config.getADF())
            .map(ADFType::getADFFront)
            .map(WsdScanTypes::getFeederColors)
            .orElse(Collections.emptySet()));

        ColorJobType colorWrapper = new ColorJobType();
        final ColorModeEnum colorMode = settings.getColorMode();

        // Picks the first entry of the mode's preference list that the device supports; for COLOR
        // that means RGB_24 before RGB_48. If none is supported, get() throws
        // NoSuchElementException. A color mode with no entry in COLOR_PREFS makes get() return
        // null and fails with a NullPointerException.
        final ColorWKVType color = COLOR_PREFS.get(colorMode).stream().filter(supportedColors::contains)
            .findFirst().get();

        colorWrapper.setValue(color.value());
        return colorWrapper;
    }

    private static Set<ColorWKVType> getInputSourceColors(final ColorEntriesType colorEntriesType) {
        return colorEntriesType.getColorEntry().stream()
            .map(colorEntry -> ColorWKVType.fromValue(colorEntry.getValue()))
            .collect(Collectors.toSet());
    }

    private static Set<ColorWKVType> getFeederColors(final ADFEntryType feeder) {
        return getInputSourceColors(feeder.getADFColor());
    }

    private static ResolutionPairExtType resolutionOf(ScanSettings settings) {
        ResolutionPairExtType resolution = new ResolutionPairExtType();
        // The int argument widens to double and selects wrap(double); rounding leaves a whole
        // number unchanged.
        IntOneExtType dpi = wrap(settings.getDpi().asInteger());
        resolution.setHeight(dpi);
        resolution.setWidth(dpi);
        return resolution;
    }

    /**
     * Constructs the {@link ScanTicketType} object which represents the jobdetails of the scan.
     * 
     * @param settings describes the scan settings from the user.
     * @param username describes the user that is doing the scanning. This is the name that will be stamped on the
     *            logs/jobs.
     * @return An instance of {@link ScanTicketType} as parameterized with the scan settings and username.
     */
    static ScanTicketType scanTicketOf(final ScanSettings settings, final ScannerConfigurationType config,
                                       final ScanInputSource inputSource, final String username, final ToshibaScanConfig scanConfig) {
        // rotate legal/letter docs when the scanner's maximum width is 8.5 inches or less
        final boolean rotatePage = isPageRotationRequired(settings, config, inputSource);

        ScanTicketType scanTicket = new ScanTicketType();

        scanTicket.setDocumentParameters(documentParametersOf(settings, config, inputSource, scanConfig, rotatePage));
        scanTicket.setJobDescription(jobDescriptionOf(username));

        return scanTicket;
    }

    private static boolean isPageRotationRequired(final ScanSettings settings, final ScannerConfigurationType config, final ScanInputSource inputSource) {
        boolean pageRotation = false;
        try {
            // Rotation is required when:
            // Page orientation = portrait &&
            // Paper size = A4 || LETTER || LEGAL &&
            // Type of scan source = PLATEN || FEEDER &&
            // the scanner's maximum size for that source is 8.5 inches wide or less, so that the sides are not
            // truncated.

            if ((settings.getOrientation().equals(OrientationEnum.PORTRAIT))
                    && (PaperSizeEnum.A4.equals(settings.getPaperSize())
                            || PaperSizeEnum.LETTER.equals(settings.getPaperSize())
                            || PaperSizeEnum.LEGAL.equals(settings.getPaperSize()))
                    && (inputSource == ScanInputSource.PLATEN || inputSource == ScanInputSource.FEEDER)) {
                // The platen and the feeder report separate maximum sizes. For the feeder, only
                // the ADF front entry is consulted.
                final DimensionsType dimensions = inputSource == ScanInputSource.PLATEN ? 
                    config.getPlaten().getPlatenMaximumSize() : 
                    config.getADF().getADFFront().getADFMaximumSize();
                // Rotation happens only when the reported maximum height is at most 8500
                // thousandths of an inch, i.e. 8.5 inches. A reported 11690 gives no rotation.
                pageRotation = dimensions.getHeight().getValue() <= SIZE_WIDTH_LETTER;
            }
        } catch (Exception e) {
            logger.debug("Unable to determine platen/feeder dimensions. Assuming Tabloid/A3+: ", e);
            return pageRotation; // An error means assume that the device is Tabloid-size/A3Plus-size
        } finally {
            logger.debug("isPageRotationRequired={}", pageRotation);
        }
        return pageRotation;
    }

    /**
     * Constructs the {@link CreateScanJobRequestType} object which represents the details of the scan request that will
     * be sent to the device.
     * 
     * @param settings describes the scan settings from the user.
     * @param username the name that will be stamped on the logs/jobs of the device.
     * @return An instance of {@link CreateScanJobRequestType} as parameterized with the scan settings.
     */
    static CreateScanJobRequestType scanJobRequestOf(final ScanSettings settings, 
                                                     final ScannerConfigurationType config,
                                                     final ScanInputSource inputSource, 
                                                     final String username, 
                                                     final ToshibaScanConfig scanConfig) {
        CreateScanJobRequestType req = new CreateScanJobRequestType();
        req.setDestinationToken(null); // Not applicable
        req.setScanIdentifier(null); // Not applicable
        req.setScanTicket(scanTicketOf(settings, config, inputSource, username, scanConfig));
        return req;
    }

    /**
     * Constructs the {@link RetrieveImageRequestType} which represents the details of the image to retrieve from the
     * device.
     * 
     * @param job the {@link ToshibaScanJob} which represents the details that were associated with the job represented
     *            by this type.
     * @return An instance of {@link RetrieveImageRequestType} as parameterized with the given {@link ToshibaScanJob}.
     */
    static RetrieveImageRequestType retrieveImageRequestOf(final ToshibaScanJob job) {
        RetrieveImageRequestType req = new RetrieveImageRequestType();

        DocumentDescriptionType desc = new DocumentDescriptionType();
        // The document name uses the job's username with the same prefix style as the job name.
        desc.setDocumentName(wrap(PAPERCUT_DOCUMENT_NAME_PREFIX + job.getUsername()));
        req.setDocumentDescription(desc);

        req.setJobId(wrap(job.getId()));
        req.setJobToken(wrap(job.getToken()));

        return req;
    }

    /**
     * Constructs the {@link CancelJobRequestType} which represents the details of the job to abort on the device.
     * 
     * @param jobId the job id corresponding to the job details.
     * @return An instance of {@link CancelJobRequestType} as parameterized with the given job id.
     */
    static CancelJobRequestType cancelJobRequestOf(int jobId) {
        CancelJobRequestType req = new CancelJobRequestType();
        // The int job id widens to double and goes through wrap(double); the rounding has no
        // effect on whole numbers.
        req.setJobId(wrap(jobId));
        return req;
    }

    /**
     * Constructs a new instance of {@link ValidateScanTicketRequestType}.
     * 
     * @param settings describes the scan settings from the user.
     * @param username the user that will be sent along in the request.
     * @return An instance of {@link ValidateScanTicketRequestType} as parameterized with the scan settings and
     *         username.
     */
    static ValidateScanTicketRequestType validationRequestOf(final ScanSettings settings,
                                                             final ScannerConfigurationType config,
                                                             final String username, 
                                                             final ToshibaScanConfig scanConfig) {
        ValidateScanTicketRequestType validation = new ValidateScanTicketRequestType();
        // The input source is not known when validating, so FEEDER is used
        ScanTicketType scanTicket = scanTicketOf(settings, config, ScanInputSource.FEEDER, username, scanConfig);
        validation.setScanTicket(scanTicket);
        return validation;
    }

    private static IntOneExtType wrap(final double value) {
        IntOneExtType wrappedValue = new IntOneExtType();
        int rounded = (int) Math.round(value);
        wrappedValue.setValue(rounded);
        return wrappedValue;
    }

    private static String255ExtType wrap(final String value) {
        String255ExtType wrappedValue = new String255ExtType();
        wrappedValue.setValue(value);
        return wrappedValue;
    }

    private static ScalingRangeType wrapScaling(final int value) {
        ScalingRangeType wrappedValue = new ScalingRangeType();
        wrappedValue.setValue(value);
        return wrappedValue;
    }
    
    /** 
     * Returns true if the device has an ADF with a front or back entry, or false otherwise.
     * @param config the scanner configuration of the device.
     * @return True is the device has an ADF.
     */
    static boolean hasFeeder(final ScannerConfigurationType config) {
        // Returns false when there is no ADF at all, or when the ADF reports neither a front nor a
        // back entry.
        return Optional.ofNullable(config.getADF())
                .map(adf -> adf.getADFFront() != null || adf.getADFBack() != null)
                .orElse(false);
    }
}

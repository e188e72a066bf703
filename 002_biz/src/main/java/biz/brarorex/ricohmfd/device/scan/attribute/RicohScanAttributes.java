package biz.brarorex.ricohmfd.device.scan.attribute;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.controller.scan.ScannerCapabilities;
import biz.brarorex.ricohmfd.device.scan.ScannerImpl;
import biz.brarorex.ricohmfd.device.scan.ScannerSettings;
import biz.brarorex.ricohmfd.device.scan.ScannerStatus;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.co.velralio.dsdk.function.Attribute;
import jp.co.velralio.dsdk.function.OutputFiles;
import jp.co.velralio.dsdk.function.print.attribute.standard.MediaSizeName;
import jp.co.velralio.dsdk.function.scan.ScanDoc;
import jp.co.velralio.dsdk.function.scan.ScanDocFlavor;
import jp.co.velralio.dsdk.function.scan.ScanException;
import jp.co.velralio.dsdk.function.scan.SimpleScanDoc;
import jp.co.velralio.dsdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.velralio.dsdk.function.scan.attribute.ScanAttributeException;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanChromaticity;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanCompression;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanImageCompressibility;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanMediaSize;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanOrgType;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanPixelDepth;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanResolution;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanSides;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanSourceMode;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * <p>
 * Encapsulates Ricoh scan attributes for a given {@link ScanAction} and {@link ScannerImpl}.
 * </p>
 * <p>
 * Logic contained in this class is generic and usable for all supported Ricoh models and file
 * types. Sub-logic is performed in subclasses when necessary.
 * </p>
 */
public abstract class RicohScanAttributes
{
  /** Logger. */
  protected final Logger logger = Logger.getLogger(getClass());

  /** The status of the scanner when this class is instantiated. */
  protected final ScannerStatus scannerStatus;

  /** Scanner setting values for this scanner on instantiation. */
  protected final ScannerSettings scannerSettings;

  /** Attributes for the scanner. */
  protected final ScannerCapabilities scannerCapabilities;

  /** The type of file to create (PDF, TIFF, JPEG etc.). */
  protected final ScanDocFlavor fileType;

  /** The base output file name for the scan. */
  protected final OutputFiles outputFiles;

  /** Object determining where the scanned image will be stored. */
  private final ScanDoc imageDataStore;

  private final ScanResolution scanResolution;
  private final ScanMediaSize paperSize;
  private final ScanSides scanSides;
  private final ScanChromaticity scanChromaticity;
  private final ScanPixelDepth scanPixelDepth;
  private final ScanCompression scanCompression;
  private final ScanImageCompressibility scanImageCompressibility;
  private final ScanOrgType scanOrgType;
  private final ScanSourceMode scanSourceMode;

  /**
   * Creates an instance of this class based on the supplied {@link ScanAction} and for this
   * {@link ScannerImpl} by determining the file type from the scan action.
   * 
   * @param scanAction the action for which the attributes should be created.
   * @param scanner the scanner with which the attributes should be created.
   * @return a new instance of an appropriate {@link RicohScanAttributes} subclass based on the file
   *         type associated with the scan action.
   * @throws ScanAttributeException thrown when an error occurs while determining scan attributes.
   */
  public static RicohScanAttributes create(
      final ScanAction scanAction,
      final ScannerImpl scanner)
      throws ScanAttributeException
  {
    // Matching is exact and case-sensitive, so "pdf" is rejected. Any other value, including null,
    // throws IllegalArgumentException rather than ScanAttributeException.
    final String scanActionFileType = scanAction.getFileType();
    if ("JPEG".equals(scanActionFileType))
    {
      return new JpegScanAttributes(scanAction, scanner);
    }

    if ("TIFF".equals(scanActionFileType))
    {
      return new TiffScanAttributes(scanAction, scanner);
    }

    if ("PDF".equals(scanActionFileType))
      return new PdfScanAttributes(scanAction, scanner);

    throw new IllegalArgumentException("Scan action does not have a supported file type");
  }

  /**
   * Step order matters because overridable methods run here before subclass fields exist.
   * Capabilities and settings must be set before getFileType. fileType must be set before
   * createImageDataStore and getScanCompression. Compression must come before getPixelDepth, and
   * paperSize before getScanSides.
   */
  protected RicohScanAttributes(final ScanAction scanAction, final ScannerImpl scanner)
      throws ScanAttributeException
  {
    // Status is read once, so the document feeder state used by getSource is fixed at
    // construction.
    this.scannerStatus = scanner.getStatus();
    this.scannerCapabilities = scanner.getCapabilities();
    this.scannerSettings = scanner.getSettings();
    this.scanChromaticity = getColorMode(scanAction);
    this.fileType = getFileType(this.scanChromaticity);
    // Creates the per-scan directory on disk as a side effect.
    this.outputFiles = getOutputFiles(scanner.getScanDirectory());
    this.imageDataStore = createImageDataStore(outputFiles);
    this.scanResolution = getScanResolution(scanAction);
    this.paperSize = getPaperSizeAndOrientation(scanAction);
    this.scanCompression = getScanCompression();
    this.scanPixelDepth = getPixelDepth();
    this.scanOrgType = getScanOrgType();
    this.scanImageCompressibility = getScanImageCompressibility();
    this.scanSides = getScanSides(scanAction, paperSize);
    this.scanSourceMode = getSource();
  }

  /**
   * Returns the image data store object determining where the scanned image will be stored.
   * 
   * @return the image data store for this scan action and scanner combination.
   */
  public ScanDoc getImageDataStore()
  {
    return this.imageDataStore;
  }

  /**
   * Gets the Ricoh scan settings for this scan action and scanner combination. This method may be
   * extended or modified in subclasses that require additional scan settings.
   * 
   * @return a collection of {@link Attribute} instances containing the scan settings.
   */
  public HashScanRequestAttributeSet getScanSettings()
  {
    // A new set is built on every call, so subclasses can add to it without affecting later calls.
    // Null attributes are left out: an unsupported DPI, an unknown paper size, or no JPEG
    // compressibility setting.
    final HashScanRequestAttributeSet scanSettings = new HashScanRequestAttributeSet();
    addScanSetting(scanResolution, scanSettings);
    addScanSetting(paperSize, scanSettings);
    addScanSetting(scanSides, scanSettings);
    addScanSetting(scanChromaticity, scanSettings);
    addScanSetting(scanPixelDepth, scanSettings);
    addScanSetting(scanCompression, scanSettings);
    addScanSetting(scanImageCompressibility, scanSettings);
    addScanSetting(scanOrgType, scanSettings);
    addScanSetting(scanSourceMode, scanSettings);

    return scanSettings;
  }

  /**
   * Returns the files (including all applicable suffixes) that were created for this action and
   * device.
   * 
   * @return an array containing all {@link File} instances that were created.
   */
  public File[] getScannedFiles()
  {
    // Returns one File per name in the OutputFiles list, in the same order. An empty list gives an
    // empty array, never null.
    final List fileNames = outputFiles.getFileNames();
    final File[] scannedFiles = new File[fileNames.size()];
    if (!fileNames.isEmpty())
    {
      for (int i = 0; i < fileNames.size(); i++)
      {
        final String fileName = (String) fileNames.get(i);
        scannedFiles[i] = new File(fileName);
      }
    }

    return scannedFiles;
  }

  /**
   * Returns the string representation of this class, including all fields and settings.
   * 
   * @return a {@link String} instance representing this class.
   */
  public String toString()
  {
    // outputFiles is never null after construction, but the other fields may be. The 100 matches
    // the value passed when the resolution is built.
    final ToStringBuilder toStringBuilder = new ToStringBuilder(this)
        .append("fileType", this.fileType != null ? this.fileType.getName() : null)
        .append("outputFiles.baseName", this.outputFiles.getBaseName())
        .append("outputFiles.filePath", this.outputFiles.getFilePath())
        .append("scanResolution",
            this.scanResolution != null ? this.scanResolution.toString(100, "dpi") : null)
        .append("paperSize", this.paperSize != null ? this.paperSize.getMediaSizeName() : null)
        .append("paperSize.orientation",
            this.paperSize != null ? this.paperSize.getOriginalDirection() : null)
        .append("scanChromaticity", this.scanChromaticity)
        .append("scanPixelDepth", this.scanPixelDepth)
        .append("scanCompression", this.scanCompression)
        .append("scanImageCompressibility", this.scanImageCompressibility)
        .append("scanSides", this.scanSides)
        .append("scanOrgType", this.scanOrgType)
        .append("scanSourceMode", this.scanSourceMode);

    return toStringBuilder.toString();
  }

  /**
   * Gets the file type created as a scanned image for this File type.
   * 
   * @param chromaticity the color mode of the scan.
   * @return the type of the file.
   */
  protected abstract ScanDocFlavor getFileType(final ScanChromaticity chromaticity);

  /**
   * Gets the type of compression to use for the scan for this file type.
   * 
   * @return the type of compression.
   */
  protected abstract ScanCompression getScanCompression();

  /**
   * If the compression set by {@link #getScanCompression()} uses black and white pixels, then the
   * depth needs to be set to bitonal; otherwise it is set to 8 bit.
   * <p/>
   * This method intended to be overridden from subclasses wherever appropriate. The default
   * implementation returns 8 bit pixel depth.
   * 
   * @return the type of pixel depth for the scan.
   */
  protected ScanPixelDepth getPixelDepth()
  {
    return ScanPixelDepth.DEPTH_BITS_8;
  }

  /**
   * Gets the original type for the scan. The default is mixed type.
   * 
   * @return the original type for the scan.
   */
  protected ScanOrgType getScanOrgType()
  {
    return ScanOrgType.MIXED_TYPE;
  }

  /**
   * Adds the supplied scan setting to the scan settings collection of attributes.
   * 
   * @param scanSettingToAdd the setting to add, ignored if null.
   * @param scanSettings the destination to add the scan setting.
   */
  protected void addScanSetting(
      final Attribute scanSettingToAdd,
      final HashScanRequestAttributeSet scanSettings)
  {
    // Null means "not set" throughout these classes. Skipping it lets callers pass optional
    // attributes without checks.
    if (scanSettingToAdd != null)
    {
      scanSettings.add(scanSettingToAdd);
    }
  }

  /**
   * Creates a {@link ScanDoc} instance using the supplied output files and settings.
   * 
   * @param outputFiles the files to be produced.
   * @return a {@link ScanDoc} instance to contain the scanned images.
   */
  private ScanDoc createImageDataStore(final OutputFiles outputFiles)
  {
    try
    {
      // Reads the fileType field, so fileType must be assigned first. The checked ScanException is
      // rethrown as an unchecked IllegalStateException, which the constructor does not declare.
      return new SimpleScanDoc(outputFiles, fileType, null);
    }
    catch (ScanException e)
    {
      logger.error(e);
      throw new IllegalStateException(
          "Failed to create the scanned image data store: " + e.getMessage());
    }
  }

  /**
   * Translates the colour mode on the supplied {@link ScanAction} to a {@link ScanChromaticity}.
   * 
   * @param scanAction the {@link ScanAction} from which the colour mode should be retrieved.
   * @return the appropriate colour mode for the supplied {@link ScanAction}.
   */
  private ScanChromaticity getColorMode(final ScanAction scanAction)
  {
    if (scanAction.isColor())
    {
      return ScanChromaticity.COLOR;
    }

    return ScanChromaticity.MONOCHROME;
  }

  /**
   * Creates the directory for the next scan operation. Ensures a unique file name and location for
   * the scanned files.
   * 
   * @param scanDir the root folder for scanned files.
   * @return an {@link OutputFiles} instance containing the directory and file name of the file on
   *         the client.
   */
  private OutputFiles getOutputFiles(final File scanDir)
  {
    // The identifier is the formatted timestamp plus five random alphanumerics, so two scans with
    // the same timestamp still get distinct names. It serves as both the directory name and the
    // file base name.
    final String timestamp =
        Controller.getInstance().formatFilenameTimestamp(new Date());
    final String uniqueIdentifier = timestamp + RandomStringUtils.randomAlphanumeric(5);

    final File directory =
        new File(scanDir.getPath() + File.separator + uniqueIdentifier);
    // An existing directory is reused. Only a failed mkdirs throws.
    if (!directory.exists() && !directory.mkdirs())
    {
      throw new IllegalStateException(
          "Unable to create scan directory: " + directory.getPath());
    }

    // The path keeps a trailing separator: "<scanDir>/<id>/" with base name "<id>".
    return new OutputFiles(directory.getPath() + File.separator, uniqueIdentifier);
  }

  /**
   * Gets the location of input for the next scan. If the ADF has originals, they are used.
   * Otherwise manual mode is used.
   */
  private ScanSourceMode getSource()
  {
    // Checked when the attributes are built, not when scanning starts.
    if (scannerStatus.hasOriginalsInDocumentFeeder())
    {
      return ScanSourceMode.ADF_MODE;
    }

    return ScanSourceMode.MANUAL_MODE;
  }

  private ScanImageCompressibility getScanImageCompressibility()
  {
    // Compares exactly with "true". A missing property or "TRUE" leaves the value null, so it is
    // not sent.
    ScanImageCompressibility jpegCompressibility = null;
    // Only set when the system property reports that the model supports it.
    if ("true".equals(System.getProperty("dsdk.function.scan.jpegcompsetting.support")))
    {
      // Use scanner settings for jpeg compression quality
      jpegCompressibility = ScanImageCompressibility.MACHINE_SETTING;
    }
    return jpegCompressibility;
  }

  private ScanMediaSize getPaperSizeAndOrientation(final ScanAction scanAction)
      throws ScanAttributeException
  {
    final MediaSizeName mediaSize = PaperSizeConverter.convert(scanAction);
    ScanMediaSize scanMediaSize = null;
    if (mediaSize != null)
    {
      final String orientation = getOrientation(scanAction, mediaSize);
      scanMediaSize = new ScanMediaSize(mediaSize, orientation);
    }

    return scanMediaSize;
  }

  private String getOrientation(final ScanAction scanAction, final MediaSizeName mediaSizeName)
  {
    // "LEF" is used only when portrait is both requested and supported for this size. Landscape
    // and unsupported portrait both give "SEF", and getScanSides then rotates the
    // unsupported-portrait case by top feed.
    if (scanAction.isPortrait())
    {
      if (scannerCapabilities.isPortraitSupported(mediaSizeName))
      {
        return "LEF";
      }

      logger.debug("Portrait is not supported on device, using landscape orientation instead");
    }

    return "SEF";
  }

  /**
   * Gets the duplex and portrait settings for the scan and applies appropriate workaround if
   * necessary.
   */
  private ScanSides getScanSides(final ScanAction scanAction, final ScanMediaSize scanMediaSize)
  {
    // Uses the same portrait-support check as getOrientation, so rotation applies exactly when
    // "SEF" replaced a portrait request.
    final boolean portraitRotationFixRequired =
        isPortraitOrientationFixRequired(scanAction, scanMediaSize);
    if (portraitRotationFixRequired)
    {
      // Use top feed edge to trigger hardware rotation.
      logger.debug("Portrait is not supported on device, rotation will be applied to resolve.");
      return scanAction.isDuplexEnabled()
          ? ScanSides.TOP_FEED_TWO_SIDED_LR
          : ScanSides.TOP_FEED_ONE_SIDED;
    }

    return scanAction.isDuplexEnabled() ? ScanSides.DUPLEX : ScanSides.ONE_SIDED;
  }

  /**
   * A null size from an unknown paper name never needs the fix, because no orientation is sent.
   */
  private boolean isPortraitOrientationFixRequired(final ScanAction scanAction,
      final ScanMediaSize scanMediaSize)
  {
    // Portrait is requested but the device doesn't support it for the requested paper size,
    // so the hardware is used to rotate the image.
    return scanMediaSize != null && scanAction.isPortrait()
        && !scannerCapabilities.isPortraitSupported(scanMediaSize.getMediaSizeName());
  }

  /**
   * Gets the scan resolution for the DPI of the scan action if the device supports it.
   * 
   * @return the scan resolution, or null if the DPI is not supported by the device.
   */
  private ScanResolution getScanResolution(final ScanAction scanAction)
  {
    // The same DPI is used for both directions. An unsupported value returns null, so no
    // resolution attribute is sent.
    final int dpi = scanAction.getDpiValue();
    if (scannerCapabilities.isDpiSupported(dpi))
    {
      return new ScanResolution(dpi, dpi, 100);
    }

    logger.error("Unsupported DPI:" + dpi);

    return null;
  }
}

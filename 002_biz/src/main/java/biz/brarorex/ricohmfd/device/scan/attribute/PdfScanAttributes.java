/*
 * Chooses among PDF/A, high-compression PDF and standard PDF from scanner settings, device
 * capabilities and client configuration, then derives compression and pixel depth from that
 * choice. The base constructor calls getFileType, getScanCompression and getPixelDepth before this
 * constructor body runs, so those overrides may use only base fields. After super returns, three
 * PDF-only attributes are built, and getScanSettings appends them to the base settings. Scanned
 * files are found by listing the per-scan directory.
 */
package biz.brarorex.ricohmfd.device.scan.attribute;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.device.scan.ScannerImpl;

import java.io.File;
import java.io.FileFilter;

import jp.co.velralio.dsdk.function.scan.ScanDocFlavor;
import jp.co.velralio.dsdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.velralio.dsdk.function.scan.attribute.ScanAttributeException;
import jp.co.velralio.dsdk.function.scan.attribute.standard.PdfCreateToolName;
import jp.co.velralio.dsdk.function.scan.attribute.standard.PdfProduceToolName;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanChromaticity;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanCompression;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanPdfCompressibility;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanPixelDepth;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Scan attributes for PDF files.
 */
public class PdfScanAttributes extends RicohScanAttributes
{
  /**
   * Null unless the file type is HCPDF; addScanSetting skips a null value.
   */
  private final ScanPdfCompressibility scanPdfCompressibility;
  private final PdfProduceToolName pdfProduceToolName;
  private final PdfCreateToolName pdfCreateToolName;

  protected PdfScanAttributes(final ScanAction scanAction, final ScannerImpl scanner)
      throws ScanAttributeException
  {
    super(scanAction, scanner);
    // Runs after super, so fileType is already set when the compressibility is derived.
    this.scanPdfCompressibility = getScanPdfCompressibility();
    this.pdfProduceToolName = getProducerName();
    this.pdfCreateToolName = getCreatorName();
  }

  @Override
  public HashScanRequestAttributeSet getScanSettings()
  {
    final HashScanRequestAttributeSet scanSettings = super.getScanSettings();
    this.addScanSetting(scanPdfCompressibility, scanSettings);
    this.addScanSetting(pdfProduceToolName, scanSettings);
    this.addScanSetting(pdfCreateToolName, scanSettings);

    return scanSettings;
  }

  @Override
  public File[] getScannedFiles()
  {
    // Collect the files in the scan directory whose names start with the basename
    final File scanDir = new File(outputFiles.getFilePath());
    // The base name is the per-scan unique identifier, so the prefix match picks up the files this
    // scan wrote to its own directory.
    final String baseFileName = outputFiles.getBaseName();

    // File.listFiles returns null if the directory cannot be read or no longer exists.
    return scanDir.listFiles(new FileFilter()
    {
      @Override
      public boolean accept(final File file)
      {
        final boolean result = file.isFile() && file.getName().startsWith(baseFileName);
        logger.debug("Filtering file: " + file.getAbsolutePath() + ". Included=" + result);

        return result;
      }
    });
  }

  @Override
  public String toString()
  {
    final ToStringBuilder toStringBuilder = new ToStringBuilder(this)
        .appendSuper(super.toString())
        .append("scanPdfCompressibility", this.scanPdfCompressibility)
        .append("pdfProduceToolName", this.pdfProduceToolName)
        .append("pdfCreateToolName", this.pdfCreateToolName);

    return toStringBuilder.toString();
  }

  @Override
  protected ScanDocFlavor getFileType(final ScanChromaticity chromaticity)
  {
    // Archive is checked first, so a forced PDF/A wins even when high compression is available.
    // Example: with force off and high compression unavailable, a device without JPEG 2000 gives
    // PDF/A, and one with JPEG 2000 gives PDF.
    if (isPdfArchiveRequired())
    {
      return ScanDocFlavor.OUTPUT_FILES.PDF_A;
    }

    if (isHighCompressionPdfRequired())
    {
      return ScanDocFlavor.OUTPUT_FILES.HCPDF;
    }

    return ScanDocFlavor.OUTPUT_FILES.PDF;
  }

  private boolean isPdfArchiveRequired()
  {
    // Ensure PDF-A is scanned if
    // 1) Forced by scanner settings
    // or 2) Standard PDF format was chosen but it cannot be produced because the
    // device does not support JPEG 2000 compression
    return scannerSettings.isForcePdfArchiveEnabled()
        || isStandardPdfRequiredButUnableToBeProduced();
  }

  private boolean isStandardPdfRequiredButUnableToBeProduced()
  {
    // Standard PDF is the fallback when high compression is not chosen, and it needs JPEG 2000.
    return !isHighCompressionPdfRequired()
        && !scannerCapabilities.isJpeg2000CompressionSupported();
  }

  private boolean isHighCompressionPdfRequired()
  {
    // Both the device capability and the client configuration must allow it.
    return scannerCapabilities.isHighCompressionPdfSupported()
        && ClientConfig.getInstance().isHighCompressionPdfEnabled();
  }

  @Override
  protected ScanCompression getScanCompression()
  {
    // Compression follows fileType, which is already assigned when the base constructor calls
    // this.
    if (ScanDocFlavor.OUTPUT_FILES.PDF_A.equals(fileType))
    {
      // PDF/A uses JPEG
      return ScanCompression.JPEG;
    }
    else if (ScanDocFlavor.OUTPUT_FILES.PDF.equals(fileType))
    {
      // JBIG2 is used when the device lacks JPEG 2000, and getPixelDepth then drops the depth to 1
      // bit.
      return scannerCapabilities.isJpeg2000CompressionSupported()
          ? ScanCompression.JPEG2000
          : ScanCompression.JBIG2;
    }
    else if (ScanDocFlavor.OUTPUT_FILES.HCPDF.equals(fileType))
    {
      return ScanCompression.HCPDF;
    }

    logger.error("Cannot get compression for unknown file type: " + fileType.getName());
    return ScanCompression.NON;
  }

  @Override
  protected ScanPixelDepth getPixelDepth()
  {
    ScanPixelDepth depth = ScanPixelDepth.DEPTH_BITS_8;
    // Recomputes the compression because the base field is private. The result matches, since both
    // calls depend only on fileType and capabilities.
    if (ScanCompression.JBIG2.equals(getScanCompression()))
    {
      // When using JBIG2, depth need to be set to black and white
      // (1 bit per pixel)
      depth = ScanPixelDepth.DEPTH_BITS_1;
    }

    return depth;
  }

  /**
   * Get the PDF compressability handler.
   * 
   * @return a {@link ScanPdfCompressibility} instance if a high compression PDF file type is
   *         required, otherwise null
   */
  private ScanPdfCompressibility getScanPdfCompressibility()
  {
    if (ScanDocFlavor.OUTPUT_FILES.HCPDF.equals(fileType))
    {
      // Set compressibility to standard for HCPDF
      return ScanPdfCompressibility.STD_PDF;
    }

    return null;
  }

  private PdfProduceToolName getProducerName()
  {
    final ClientConfig clientConfig = ClientConfig.getInstance();
    // Example: serial number ABC123 gives the producer "Ricoh ABC123".
    final String producerName = "Ricoh " + clientConfig.getDeviceSerialNo();

    return new PdfProduceToolName(producerName);
  }

  private PdfCreateToolName getCreatorName()
  {
    final ClientConfig clientConfig = ClientConfig.getInstance();
    final String appVersionName = clientConfig.getAppVersion();
    // isNotBlank treats null, empty and whitespace-only versions alike, so any of them falls back
    // to the fixed creator name.
    final String creatorName = StringUtils.isNotBlank(appVersionName) ? appVersionName
        : "DocCapture";

    return new PdfCreateToolName(creatorName);
  }
}

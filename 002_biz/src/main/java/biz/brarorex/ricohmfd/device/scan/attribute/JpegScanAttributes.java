/*
 * Fixes the scan output to JPEG files with JPEG compression, whatever colour mode is requested.
 * The base constructor calls both overrides, and the pixel depth stays at the base default of 8
 * bits.
 */
package biz.brarorex.ricohmfd.device.scan.attribute;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.device.scan.ScannerImpl;

import jp.co.velralio.dsdk.function.scan.ScanDocFlavor;
import jp.co.velralio.dsdk.function.scan.attribute.ScanAttributeException;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanChromaticity;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanCompression;

/**
 * Scan attributes for JPEG files.
 */
public class JpegScanAttributes extends RicohScanAttributes
{
  protected JpegScanAttributes(final ScanAction scanAction, final ScannerImpl scanner)
      throws ScanAttributeException
  {
    super(scanAction, scanner);
  }

  @Override
  protected ScanDocFlavor getFileType(final ScanChromaticity chromaticity)
  {
    // The chromaticity argument is ignored, so colour and monochrome scans both produce JPEG.
    return ScanDocFlavor.OUTPUT_FILES.JPEG;
  }

  @Override
  protected ScanCompression getScanCompression()
  {
    return ScanCompression.JPEG;
  }
}

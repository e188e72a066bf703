/*
 * Fixes the output to TIFF files compressed with MMR at 1 bit per pixel, so every TIFF scan is
 * bitonal whatever colour mode is requested.
 */
package biz.brarorex.ricohmfd.device.scan.attribute;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.device.scan.ScannerImpl;

import jp.co.velralio.dsdk.function.scan.ScanDocFlavor;
import jp.co.velralio.dsdk.function.scan.attribute.ScanAttributeException;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanChromaticity;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanCompression;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanPixelDepth;

/**
 * Scan attributes for TIFF files.
 */
public class TiffScanAttributes extends RicohScanAttributes
{
  protected TiffScanAttributes(final ScanAction scanAction, final ScannerImpl scanner) throws ScanAttributeException {
    super(scanAction, scanner);
  }

  @Override
  protected ScanDocFlavor getFileType(final ScanChromaticity chromaticity)
  {
    // The chromaticity argument is not consulted, so a colour request still produces TIFF.
    return ScanDocFlavor.OUTPUT_FILES.TIFF;
  }

  @Override
  protected ScanCompression getScanCompression()
  {
    return ScanCompression.MMR;
  }

  @Override
  protected ScanPixelDepth getPixelDepth()
  {
    // Overrides the base 8-bit default to match the bitonal MMR compression chosen above.
    return ScanPixelDepth.DEPTH_BITS_1;
  }
}

/*
 * Maps the scan action's paper size string to a media size name by exact, case-sensitive match
 * against six values, for example "11X17" to LEDGER. Any other value, including null or a
 * lowercase "a4", leaves the result null.
 */
package biz.brarorex.ricohmfd.device.scan.attribute;

import biz.brarorex.extdevice.client.scan.ScanAction;

import jp.co.velralio.dsdk.function.print.attribute.standard.MediaSizeName;

/**
 * Converts a paper size to a {@link MediaSizeName}.
 */
public class PaperSizeConverter
{
  /**
   * Convert a paper size to an MediaSizeName
   * 
   * @param scanAction
   */
  public static MediaSizeName convert(final ScanAction scanAction)
  {
    MediaSizeName mediaSize = null;
    final String paperSize = scanAction.getPaperSizeValue();
    if ("A3".equals(paperSize))
    {
      mediaSize = MediaSizeName.ISO_A3;
    }
    else if ("A4".equals(paperSize))
    {
      mediaSize = MediaSizeName.ISO_A4;
    }
    else if ("A5".equals(paperSize))
    {
      mediaSize = MediaSizeName.ISO_A5;
    }
    else if ("11X17".equals(paperSize))
    {
      mediaSize = MediaSizeName.LEDGER;
    }
    else if ("LEGAL".equals(paperSize))
    {
      mediaSize = MediaSizeName.NA_LEGAL;
    }
    else if ("LETTER".equals(paperSize))
    {
      mediaSize = MediaSizeName.NA_LETTER;
    }

    // A null result makes the base class skip the media size setting entirely.
    return mediaSize;
  }
}

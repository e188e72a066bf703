package biz.brarorex.ricohmfd.snmp;

import biz.brarorex.extdevice.client.ToStringBuilder;

/**
 * The device's copy counters as read by {@link RicohSNMPReader#getCopyCounts()}. A counter that
 * could not be read is -1.
 */
public class CopyCounts
{
  public int color;
  public int grayScale;
  public int duplex;
  public int largePaper;

  public String toString()
  {
    return new ToStringBuilder("CopyCounts")
        .append("color", color)
        .append("grayScale", grayScale)
        .append("duplex", duplex)
        .append("largePaper", largePaper).toString();
  }
}

/*
 * Immutable set of printer and queue counts, built by PrinterStatsGenerator and read through
 * public final fields.
 */
package biz.brarorex.pcng.service.statistics;

/**
 * Holds the printer counts and stats.
 */
public class PrinterCounts {

  public final long printers;
  public final long directPrinters;
  public final long directVirtualPrinters;
  public final long directPrintQueues;
  public final long directVirtualQueues;
  public final long directMaxPrintQueues;
  public final long uniqueNetworkPrinters;
  public final long uniqueLocalPrinters;
  public final long devices;
  public final long virtualPrinters;

  PrinterCounts(final long printers, final long directPrinters, final long directVirtualPrinters,
      final long directPrintQueues, final long directVirtualQueues, final long directMaxPrintQueues,
      final long networkPrinters, final long localPrinters, final long devices, final long virtualPrinters) {
    this.printers = printers;
    this.directPrinters = directPrinters;
    this.directVirtualPrinters = directVirtualPrinters;
    this.directPrintQueues = directPrintQueues;
    this.directVirtualQueues = directVirtualQueues;
    this.directMaxPrintQueues = directMaxPrintQueues;
    // The network and local constructor arguments are stored in the unique-prefixed fields; the
    // generator computes them from distinct network addresses and distinct physical printer ids.
    this.uniqueNetworkPrinters = networkPrinters;
    this.uniqueLocalPrinters = localPrinters;
    this.devices = devices;
    this.virtualPrinters = virtualPrinters;
  }
}

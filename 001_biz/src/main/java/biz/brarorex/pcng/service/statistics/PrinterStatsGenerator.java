/*
 * Computes printer, queue and device counts from PrinterManager and PrinterNetworkAddressCache and
 * caches the result for four hours. printerCounts returns the cached value and recomputes it only
 * on the first call or after the cache expires. Calls in between get the same object, even if
 * printers were added or removed since.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterNetworkAddressCache;

import com.google.common.base.Suppliers;
import com.papercut.server.lang.DeviceType;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Computes expensive printer counts that are derived from large data sets like number of print queues and
 * number of unique physical printers.
 */
@Service
public class PrinterStatsGenerator {

  private static final Logger logger = LoggerFactory.getLogger(PrinterStatsGenerator.class);
  private static final int PRINTER_STATS_CACHED_HOURS = 4;

  private final PrinterManager printerManager;
  private final PrinterNetworkAddressCache printerNetworkAddressCache;
  private final Supplier<PrinterCounts> stats;


  @Autowired
  public PrinterStatsGenerator(final PrinterManager printerManager,
      final PrinterNetworkAddressCache printerNetworkAddressCache) {
    this.printerManager = printerManager;
    this.printerNetworkAddressCache = printerNetworkAddressCache;

    // The counting method is wrapped once, at construction, so every call to printerCounts shares
    // one cache.
    this.stats = memoizedSupplier(this::calculateCounts);
  }

  @Transactional
  public PrinterCounts printerCounts() {
    return stats.get();
  }

  private PrinterCounts calculateCounts() {
    logger.info("Calculating printer statistics...");
    // The non-template filter applies to the printer, device and virtual printer counts; the
    // direct and queue counts take no filter.
    final PrinterFilter printerFilter = PrinterFilter.nonTemplatePrinters();

    // The argument order must match the PrinterCounts constructor: the seventh argument is the
    // network address count and the eighth is the local count.
    return new PrinterCounts(
      printerManager.countPrinters(printerFilter),
      printerManager.countDirectPrinters(),
      printerManager.countDirectVirtualPrinters(),
      printerManager.countQueues(),
      printerManager.countVirtualQueues(),
      printerManager.getMaxQueueCount(),
      calculateUniquePhysicalPrinters(),
      calculateUniqueLocalPrinters(),
      printerManager.countDevices(printerFilter),
      printerManager.countVirtualPrinters(printerFilter)
    );
  }

  /**
   * Find how many unique physical printers are locally connected
   *
   * @return count of local printers
   */
  private int calculateUniqueLocalPrinters() {
    final PrinterFilter f = new PrinterFilter();
    f.setLikeNameOrSerialOrPhysicalPrinterID("local://");
    // Printers without a physical id are dropped, and grouping counts distinct ids; for example,
    // three printers sharing one id plus one other give 2.
    final Map<String, List<BasicPrinter>> printersByLocalPort = printerManager.findBasicDevicesOfType(DeviceType.anyPhysicalPrinter(), f, null, false, 0, 0)
      .stream().filter(p -> Objects.nonNull(p.getPhysicalPrinterId()))
      .collect(Collectors.groupingBy(BasicPrinter::getPhysicalPrinterId));

    logger.debug("Found {} unique locally connected physical printers", printersByLocalPort.size());
    return printersByLocalPort.size();
  }


  /**
   * Find how many unique printers based on their network address
   *
   * @return count of unique printers
   */
  private long calculateUniquePhysicalPrinters() {
    // The count is the number of keys in the cache's map keyed by network address.
    return printerNetworkAddressCache.printersByNetworkAddress().size();
  }


  //----- A Helper -----------------------------------------------------------------------------------
  /**
   * Cheap and cheerful memoization.
   */
  private static <T> Supplier<T> memoizedSupplier(final Supplier<T> supplier) {
    // supplier::get adapts the java.util Supplier to the Guava Supplier type that
    // memoizeWithExpiration expects.
    return Suppliers.memoizeWithExpiration(supplier::get, PRINTER_STATS_CACHED_HOURS, TimeUnit.HOURS);
  }

}

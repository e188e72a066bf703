/*
 * Caches the last known status of each printer, keyed by the printer's full name, so that repeated
 * lookups avoid the database. A lookup uses a cached entry unless it is missing, older than 15
 * minutes since it was written, or past the validity time stored with the status. In those cases
 * the printer is loaded inside a transaction and the fresh status is cached. Status updates that
 * already know the new value write it straight into the cache through the public
 * updatePrinterStatus.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PrinterStatusCache {

  private static final Logger logger = LoggerFactory.getLogger(PrinterStatusCache.class);

  private static final int PRINTER_STATUS_EXPIRY_MINS = 15;

  private final PrinterManager printerManager;
  private final TransactionHelper transactionHelper;

  public static class LastPrinterStatus {
    final PrinterStatusEnum lastStatus;
    final long statusLastChangeTime;
    /**
     * A value of zero or below means the status has no validity limit of its own. In that case
     * only the cache expiry removes the entry.
     */
    final long validUntilTime;

    public LastPrinterStatus(PrinterStatusEnum lastStatus, long statusChangeTime, long validUntilTime) {
      this.lastStatus = lastStatus;
      this.statusLastChangeTime = statusChangeTime;
      this.validUntilTime = validUntilTime;
    }

    boolean isInvalid() {
      // For example, with validUntilTime set to 5000, the status is invalid from 5001 ms onwards.
      // With validUntilTime set to 0, it is never invalid.
      return validUntilTime > 0 && System.currentTimeMillis() > validUntilTime;
    }

    @Override
    public String toString() {
      return ObjectUtils
          .createToStringBuilder(this)
          .append("status", this.lastStatus)
          .append("lastChange", new Date(statusLastChangeTime))
          .append("validUntilTime", validUntilTime >= 0 ? new Date(validUntilTime) : null)
          .append("invalid", isInvalid())
          .toString();
    }
  }

  /*
   * Entries are not invalidated explicitly; they expire a fixed time after
   * being written.
   */
  private final Cache<String, LastPrinterStatus> lastStatus = CacheBuilder
      .newBuilder()
      .expireAfterWrite(PRINTER_STATUS_EXPIRY_MINS, TimeUnit.MINUTES)
      .build();

  @Autowired
  public PrinterStatusCache(PrinterManager printerManager,
      TransactionHelper transactionHelper) {
    this.printerManager = printerManager;
    this.transactionHelper = transactionHelper;
  }

  @Nullable
  public LastPrinterStatus getLastPrinterStatus(
      String serverName,
      String printerName,
      String printerFullName) {
    // Only the full name is used as the cache key. The server and printer names are needed only
    // when the database has to be read.
    LastPrinterStatus cachedStatus = this.lastStatus.getIfPresent(printerFullName);
    logger.debug("Cached last status for printer {}: {}", printerFullName, cachedStatus);
    if (cachedStatus == null || cachedStatus.isInvalid()) {
      logger.debug("No valid cached status, load from DB.");
      // The load runs in a transaction and also stores the result in the cache.
      cachedStatus = transactionHelper.runInTransaction(
          () -> updatePrinterStatus(
              serverName,
              printerName,
              printerFullName));
    }
    return cachedStatus;
  }

  @Nullable
  private LastPrinterStatus updatePrinterStatus(
      String serverName,
      String printerName,
      String printerFullName) {
    Printer p = printerManager.findPrinter(serverName, printerName);
    if (p == null) {
      // The print provider has notified the server about a printer that doesn't
      // exist in the
      // server
      logger.error("The print provider notified the status of a printer that doesn't exist: {}", printerFullName);
      // Nothing is cached for an unknown printer, so the next lookup for it queries the database
      // again.
      return null;
    }
    PrinterStatusCache.LastPrinterStatus status = new PrinterStatusCache.LastPrinterStatus(
        p.getStatus(),
        p.getStatusLastChangedTime(),
        p.getStatusValidUntilTime());
    updatePrinterStatus(printerFullName, status);
    return status;
  }

  public void updatePrinterStatus(String printerFullName, PrinterStatusCache.LastPrinterStatus newStatus) {
    // Replaces any existing entry and restarts its 15-minute expiry.
    this.lastStatus.put(printerFullName, newStatus);
  }

}

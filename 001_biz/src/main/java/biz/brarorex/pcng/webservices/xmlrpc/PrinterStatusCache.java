/*
 * Caches each printer's last known status, keyed by full printer name. An entry is reloaded from
 * the database when it is absent, has passed the fifteen-minute expiry since its last write, or is
 * past its own valid-until time. getLastPrinterStatus checks the cache first. On a miss it runs
 * the database lookup inside a transaction, and that lookup stores the loaded status back into the
 * same cache. Callers can also put a new status in directly through the public update method.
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

/**
 * Holds a cache of last printer status values, loaded from the database when missing or invalid.
 */
@Service
public class PrinterStatusCache {

	private static final Logger logger = LoggerFactory.getLogger(PrinterStatusCache.class);
	/**
	 * Entries drop out this many minutes after their last put, whatever their validUntilTime, so
	 * even a status with no valid-until time is reloaded at least this often.
	 */
	private static final int PRINTER_STATUS_EXPIRY_MINS = 15;
	private final PrinterManager printerManager;
	private final TransactionHelper transactionHelper;

	/**
	 * Last known status of a printer as held in the cache.
	 */
	public static class LastPrinterStatus {
		final PrinterStatusEnum lastStatus;
		final long statusLastChangeTime;
		final long validUntilTime;

		public LastPrinterStatus(PrinterStatusEnum lastStatus, long statusChangeTime, final long validUntilTime) {
			this.lastStatus = lastStatus;
			this.statusLastChangeTime = statusChangeTime;
			this.validUntilTime = validUntilTime;
		}

		/**
		 * Only a positive validUntilTime can make an entry invalid; zero or a negative value
		 * leaves it valid until the cache expiry. For example, a validUntilTime one minute ahead
		 * makes the entry invalid after that minute, forcing a reload while it is still cached.
		 */
		boolean isInvalid() {
			return validUntilTime > 0 && System.currentTimeMillis() > validUntilTime;
		}

		@Override
		public String toString() {
			return ObjectUtils.createToStringBuilder(this)
					.append("status", lastStatus)
					.append("lastChange", new Date(statusLastChangeTime))
					.append("validUntilTime", validUntilTime >= 0 ? new Date(validUntilTime) : null)
					.append("invalid", isInvalid())
					.toString();
		}
	}

	private final Cache<String, LastPrinterStatus> lastStatus =
			CacheBuilder.newBuilder()
					.expireAfterWrite(PRINTER_STATUS_EXPIRY_MINS, TimeUnit.MINUTES).
					build();

	@Autowired
	public PrinterStatusCache(final PrinterManager printerManager, final TransactionHelper transactionHelper) {
		this.printerManager = printerManager;
		this.transactionHelper = transactionHelper;
	}

	@Nullable
	public LastPrinterStatus getLastPrinterStatus(final String serverName, final String printerName, final String printerFullName) {
		LastPrinterStatus cachedStatus = lastStatus.getIfPresent(printerFullName);
		logger.debug("Cached last status for printer {}: {}", printerFullName, cachedStatus);
		if (cachedStatus == null || cachedStatus.isInvalid()) {
			logger.debug("No valid cached status, load from DB.");
			// A printer not found in the database yields null and nothing is cached, so every
			// later call for that name queries the database again.
			cachedStatus = transactionHelper.runInTransaction(() -> updatePrinterStatus(serverName, printerName, printerFullName));
		}
		return cachedStatus;
	}

	@Nullable
	private LastPrinterStatus updatePrinterStatus(final String serverName, final String printerName, final String printerFullName) {
		Printer printer = printerManager.findPrinter(serverName, printerName);
		if (printer == null) {
			logger.error("The print provider notified the status of a printer that doesn't exist: {}", printerFullName);
			return null;
		}
		final LastPrinterStatus status = new LastPrinterStatus(printer.getStatus(),
				printer.getStatusLastChangedTime(),
				printer.getStatusValidUntilTime());
		updatePrinterStatus(printerFullName, status);
		return status;
	}

	/**
	 * Update the printer status
	 * @param printerFullName - String
	 * @param newStatus - LastPrinterStatus
	 */
	public void updatePrinterStatus(final String printerFullName, final LastPrinterStatus newStatus) {
		// Overwrites any existing entry for the name and restarts its fifteen-minute expiry.
		lastStatus.put(printerFullName, newStatus);
	}

}

/*
 * Holds the latest set of error states for each printer address, written by the status monitor
 * after each SNMP fetch. Entries expire STATUS_CACHE_DURATION (16 s) after their last write, so
 * stale states drop out once polling stops.
 */
package biz.brarorex.pcng.service.printerstatus;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.papercut.server.snmp.PrinterSNMPStatusUtils;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class RealTimePrinterStatusCache {
    private final Cache<String, Set<PrinterSNMPStatusUtils.PrinterErrorState>> lastStatus = CacheBuilder.newBuilder()
        .recordStats()
        .expireAfterWrite(RealTimePrinterStatusMonitor.STATUS_CACHE_DURATION.toMillis(), TimeUnit.MILLISECONDS)
        .build();

    /**
     * Returns an empty set for an unknown or expired address, so callers never get null.
     */
    public Set<PrinterSNMPStatusUtils.PrinterErrorState> getStatus(final String printerAddress) {
        return Optional.ofNullable(lastStatus.getIfPresent(printerAddress))
                .orElse(Collections.emptySet());
    }

    public void setStatus(final String printerAddress, final Set<PrinterSNMPStatusUtils.PrinterErrorState> printerStatus) {
        lastStatus.put(printerAddress, printerStatus);
    }
}

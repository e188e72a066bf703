/*
 * Caches the display names of external devices by device id for one hour after loading, reading
 * them through PrinterManager on a miss. Lookups never fail: any problem while loading falls back
 * to a generated name. clear drops every entry, so the next lookup reloads.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.service.PrinterManager;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.papercut.server.lang.service.ServiceException;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DeviceNameCache {

    private final static Logger logger = LoggerFactory.getLogger(DeviceNameCache.class);

    private final LoadingCache<Long, String> _deviceNames;
    private final PrinterManager printerManager;

    public DeviceNameCache(final PrinterManager printerManager) {
        this.printerManager = printerManager;
        this._deviceNames = CacheBuilder.newBuilder()
                                        .expireAfterWrite(1, TimeUnit.HOURS)
                                        .build(new CacheLoader<Long, String>() {
                                            @Override
                                            public String load(Long deviceId) {
                                                try {
                                                    logger.debug("Load and cache device name for device id: {}", deviceId);
                                                    BasicPrinter p = DeviceNameCache.this.printerManager.getBasicPrinterById(deviceId);
                                                    // A missing printer, or one that is not an external
                                                    // device, is turned into an exception so it reaches
                                                    // the same fallback below.
                                                    if (p == null || !p.isExternalDevice()) {
                                                        throw new ServiceException("Unable to find external device with id: " + deviceId);
                                                    }
                                                    // Uses the JVM default locale rather than the
                                                    // caller's, so the cached name is the same for every
                                                    // caller.
                                                    return p.getLocalizedDisplayName(Locale.getDefault());
                                                } catch (Exception ex) {
                                                    // Fallback: for id 42 the cached name is
                                                    // 'device-id-42'. It is cached like a real name, so
                                                    // the real name only appears after the hour expires
                                                    // or clear runs.
                                                    return "device-id-" + deviceId;
                                                }
                                            }
                                        });

    }

    String lookupDeviceName(final long deviceId) {
        // getUnchecked fits here because load catches its own exceptions and always returns a
        // name.
        return _deviceNames.getUnchecked(deviceId);
    }

    void clear() {
        _deviceNames.asMap().clear();
    }

}

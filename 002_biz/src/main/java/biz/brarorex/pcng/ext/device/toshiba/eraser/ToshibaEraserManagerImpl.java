/*
 * Singleton service named "toshibaEraserManager" that holds state shared by all eraser devices. It
 * maps each device's config names under one prefix and keeps global totals of erased, rejected and
 * reused sheets in ConfigManager. Each total has its own read/write lock, so devices can add
 * deltas concurrently without losing updates. An AtomicInteger counts registered devices, and
 * getTotalErasingEffectiveness derives the reused share of the reuse and reject totals.
 */
package biz.brarorex.pcng.ext.device.toshiba.eraser;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.ConfigManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This service should have only one instance, but be accessible to all
 * ExtDevices.
 */
@Service("toshibaEraserManager")
public class ToshibaEraserManagerImpl
        implements ToshibaEraserManager {

    private static final Logger logger
            = LoggerFactory.getLogger(
                    ToshibaEraserManagerImpl.class);

    /**
     * One lock pair per total, so updates to different totals do not block each other.
     */
    private final ReentrantReadWriteLock erasedLock = new ReentrantReadWriteLock();
    private final Lock erasedReadLock = erasedLock.readLock();
    private final Lock erasedWriteLock = erasedLock.writeLock();
    
    private final ReentrantReadWriteLock rejectedLock = new ReentrantReadWriteLock();
    private final Lock rejectedReadLock = rejectedLock.readLock();
    private final Lock rejectedWriteLock = rejectedLock.writeLock();

    private final ConfigManager configManager;
    private final ExtDeviceAPI extDeviceIntegrationAPI;

    @Autowired
    public ToshibaEraserManagerImpl(final ConfigManager configManager,
            final ExtDeviceAPI extDeviceIntegrationAPI) {
        this.configManager = configManager;
        this.extDeviceIntegrationAPI = extDeviceIntegrationAPI;
    }

    /**
     * deviceId does not affect the name; the values are kept per device because deviceId is passed
     * separately to ExtDeviceAPI.
     */
    private String getDeviceConfigName(final long deviceId, final String name) {
        return "ext-device.toshiba.eraser." + name;
    }

    @Override
    public String getDeviceConfig(final long deviceId, final String name) {
        return extDeviceIntegrationAPI.getDeviceConfig(deviceId, getDeviceConfigName(deviceId, name));
    }

    @Override
    public void setDeviceConfig(final long deviceId, final String name, final String value) {
        extDeviceIntegrationAPI.setDeviceConfig(deviceId, getDeviceConfigName(deviceId, name),
                value);
    }

    @Override
    public void updateTotalNumberOfErasedSheets(final int delta) {
        // The write lock makes the read-add-write atomic within this instance; without it, two
        // devices could both read 100 and each write 100 plus their own delta, losing one delta.
        erasedWriteLock.lock();
        try {
            long eraserCounter = configManager.getLong("ext-device.toshiba.eraser.total-erased-sheets");
            eraserCounter += delta;
            configManager.setLong("ext-device.toshiba.eraser.total-erased-sheets", eraserCounter);
        } finally {
            erasedWriteLock.unlock();
        }
    }

    public long getTotalNumberOfErasedSheets() {
        // The read lock keeps this read from interleaving with an update of the same total.
        erasedReadLock.lock();
        try {
            return configManager.getLong("ext-device.toshiba.eraser.total-erased-sheets");
        } finally {
            erasedReadLock.unlock();
        }
    }
    
    @Override
    public void updateTotalNumberOfRejectedSheets(final int delta) {
        // Same locked read-add-write as the erased total, using the rejected total's own lock.
        rejectedWriteLock.lock();
        try {
            long eraserCounter = configManager.getLong("ext-device.toshiba.eraser.total-rejected-sheets");
            eraserCounter += delta;
            configManager.setLong("ext-device.toshiba.eraser.total-rejected-sheets", eraserCounter);
        } finally {
            rejectedWriteLock.unlock();
        }
    }
    
    @Override
    public long getTotalNumberOfRejectedSheets() {
        rejectedReadLock.lock();
        try {
            return configManager.getLong("ext-device.toshiba.eraser.total-rejected-sheets");
        } finally {
            rejectedReadLock.unlock();
        }
    }

    private final ReentrantReadWriteLock _reusedLock = new ReentrantReadWriteLock();
    private final Lock _reusedReadLock = _reusedLock.readLock();
    private final Lock _reusedWriteLock = _reusedLock.writeLock();
    
    @Override
    public void updateTotalNumberOfReusedSheets(final int delta) {
        // Same locked read-add-write as the erased total, using the reused total's own lock.
        _reusedWriteLock.lock();
        try {
            long eraserCounter = configManager.getLong("ext-device.toshiba.eraser.total-reused-sheets");
            eraserCounter += delta;
            configManager.setLong("ext-device.toshiba.eraser.total-reused-sheets", eraserCounter);
        } finally {
            _reusedWriteLock.unlock();
        }
    }

    @Override
    public long getTotalNumberOfReusedSheets() {
        _reusedReadLock.lock();
        try {
            return configManager.getLong("ext-device.toshiba.eraser.total-reused-sheets");
        } finally {
            _reusedReadLock.unlock();
        }
    }
    
    /**
     * Example: 90 reused and 10 rejected gives 0.9. The both-zero case returns 1.0 instead of
     * computing 0/0 as NaN. The two totals are read under separate locks, so they may come from
     * different moments.
     */
    public double getTotalErasingEffectiveness() {
        final long reused = getTotalNumberOfReusedSheets();
        final long rejected = getTotalNumberOfRejectedSheets();
        double effectiveness;
        if (reused == 0 && rejected == 0) {
            // If not initialised, use 100%
            effectiveness = 1.0;
        } else {
            effectiveness = ((double) reused) / ((double) reused + rejected);
        }
        return effectiveness;
    }


    /**
     * True while more incEraserDevices calls than decEraserDevices calls have been made.
     */
    public boolean anyErasersEnabled() {
        return numDevices.get() > 0;
    }
    
    /**
     * Incremented when a device's execute starts and decremented only when a device is deleted.
     */
    private final AtomicInteger numDevices = new AtomicInteger();
    
    @Override
    public void incEraserDevices() {
        numDevices.incrementAndGet();
    }
    
    @Override
    public void decEraserDevices() {
        numDevices.decrementAndGet();
    }
    
    @Override
    public int getNumEraserDevices() {
        return numDevices.get();
    }

}

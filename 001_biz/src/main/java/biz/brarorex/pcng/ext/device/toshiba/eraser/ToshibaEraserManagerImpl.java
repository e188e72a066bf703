/*
 * Keeps running totals of erased, rejected and reused sheets in global configuration keys, and
 * reads and writes per-device eraser settings through the device API. Each of the three totals has
 * its own read-write lock: an update reads the stored value, adds a delta and writes it back under
 * the write lock, and a read takes the read lock. The effectiveness ratio is computed from the
 * reused and rejected totals. The count of eraser devices is held only in memory, and callers must
 * pair each increment with a decrement.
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
 * Implementation of {@link ToshibaEraserManager}
 */
@Service(value = "toshibaEraserManager")
public class ToshibaEraserManagerImpl implements ToshibaEraserManager {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaEraserManagerImpl.class);

    private final ReentrantReadWriteLock erasedLock = new ReentrantReadWriteLock();
    private final Lock erasedReadLock = erasedLock.readLock();
    private final Lock erasedWriteLock = erasedLock.writeLock();

    private final ReentrantReadWriteLock rejectedLock = new ReentrantReadWriteLock();
    private final Lock rejectedReadLock = rejectedLock.readLock();
    private final Lock rejectedWriteLock = rejectedLock.writeLock();

    private final ConfigManager configManager;
    private final ExtDeviceAPI extDeviceIntegrationAPI;

    private final AtomicInteger numDevices = new AtomicInteger();

    @Autowired
    public ToshibaEraserManagerImpl(ConfigManager configManager, ExtDeviceAPI extDeviceIntegrationAPI) {
        this.configManager = configManager;
        this.extDeviceIntegrationAPI = extDeviceIntegrationAPI;
    }

    /**
     * The key is the same for every device because deviceId is not used here; the value is kept
     * separate per device only because deviceId is also passed to the device API.
     */
    private String getDeviceConfigName(long deviceId, String name) {
        return "ext-device.toshiba.eraser." + name;
    }

    @Override
    public String getDeviceConfig(long deviceId, String name) {
        return extDeviceIntegrationAPI.getDeviceConfig(deviceId, getDeviceConfigName(deviceId, name));
    }

    @Override
    public void setDeviceConfig(long deviceId, String name, String value) {
        extDeviceIntegrationAPI.setDeviceConfig(deviceId, getDeviceConfigName(deviceId, name), value);
    }

    @Override
    public void updateTotalNumberOfErasedSheets(int delta) {
        // The write lock makes read, add and write one step against other callers of this method.
        // Without it, two updates of 3 and 4 on a total of 10 could both read 10 and leave 13 or
        // 14 instead of 17.
        erasedWriteLock.lock();
        try {
            long eraserCounter = configManager.getLong("ext-device.toshiba.eraser.total-erased-sheets");
            // The delta may be negative to lower the total, and the int delta is widened to long
            // before it is added.
            eraserCounter += delta;
            configManager.setLong("ext-device.toshiba.eraser.total-erased-sheets", eraserCounter);
        } finally {
            erasedWriteLock.unlock();
        }
    }

    public long getTotalNumberOfErasedSheets() {
        // Many readers may hold the read lock at once, but a read waits while an update of this
        // total is in progress.
        erasedReadLock.lock();

        try {
            return configManager.getLong("ext-device.toshiba.eraser.total-erased-sheets");
        } finally {
            erasedReadLock.unlock();
        }
    }

    @Override
    public void updateTotalNumberOfRejectedSheets(int delta) {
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

    /**
     * These lock this total in the same way as the erased and rejected locks above.
     */
    private final ReentrantReadWriteLock _reusedLock = new ReentrantReadWriteLock();
    private final Lock _reusedReadLock = _reusedLock.readLock();
    private final Lock _reusedWriteLock = _reusedLock.writeLock();

    @Override
    public void updateTotalNumberOfReusedSheets(int delta) {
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
     * Reused and rejected are read under separate locks, so an update that runs between the two
     * reads can make the pair inconsistent.
     */
    public double getTotalErasingEffectiveness() {
        long reused = getTotalNumberOfReusedSheets();
        long rejected = getTotalNumberOfRejectedSheets();
        // With no sheets counted, the 0/0 case returns 1.0 rather than NaN.
        if (reused == 0 && rejected == 0) {
            return 1.0;
        }
        // Dividing by a double forces floating-point division, so reused 90 and rejected 10 give
        // 0.9 rather than the integer result 0.
        return (reused / ((double) reused + rejected));
    }

    public boolean anyErasersEnabled() {
        // The count starts at zero for each new instance and is never persisted.
        return this.numDevices.get() > 0;
    }

    @Override
    public void incEraserDevices() {
        this.numDevices.incrementAndGet();
    }

    @Override
    public void decEraserDevices() {
        // There is no lower bound, so more decrements than increments give a negative count, and
        // anyErasersEnabled then returns false.
        this.numDevices.decrementAndGet();
    }

    @Override
    public int getNumEraserDevices() {
        return this.numDevices.get();
    }
}

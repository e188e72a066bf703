package com.papercut.server.lang.ext.device;

import com.papercut.server.lang.ext.device.deploy.DeploymentStatusManager;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatusManager;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the server-side handler of a device. Each handler runs {@link #execute()} in its own thread (see
 * ExtDeviceHandler) and calls back into the server through {@link #getDeviceAPI()}.
 */
public abstract class ExtDevice implements Device {
    private static final Logger logger = LoggerFactory.getLogger(ExtDevice.class);

    private long _deviceId;
    private String _deviceServerName;
    private String _deviceName;
    private ExtDeviceAPI _deviceAPI;

    /**
     * Volatile so the device thread sees a stop set from another thread without taking a lock.
     */
    private volatile boolean _stopRequested = false;

    /**
     * Private monitor used only by sleep() and interruptSleep().
     */
    private final Object _interruptSleepLock = new Object();

    private final DeviceDeploymentStatusManager _deploymentStatusManager = new DeviceDeploymentStatusManager();

    /**
     * Reads the config parameters from the device API, verifies them and initialises internal variables. Throwing an
     * exception stops the device and records the error as the device's run error.
     */
    public abstract void readAndVerifyConfiguration();

    /**
     * The main logic for the device. When it returns the device is registered as stopped; an uncaught exception stops
     * the device and marks it with the error.
     */
    public abstract void execute();

    /**
     * Called when this device's configuration has changed. Throwing an exception requests the device to stop.
     */
    public abstract void deviceConfigurationChanged();

    /**
     * Requests the device to stop as soon as possible.
     */
    public abstract void requestStop(boolean isBeingDeleted);

    /**
     * Called when a user has logged in at the device. Does nothing unless overridden.
     */
    public void userLoggedIn(String userName) {
    }

    /**
     * Called when the user session at the device has ended. Does nothing unless overridden.
     */
    public void userLoggedOut() {
    }

    /**
     * Called when the device has registered with the server.
     */
    public void deviceRegistered(String ipAddress) {
        logger.debug("Device {} registered from {}", getFullDeviceName(), ipAddress);
    }

    /**
     * Called when the network card reader of the device has read a card. Does nothing unless overridden.
     */
    public void networkCardRead(String cardNo) {
        logger.debug("Card read ignored by device {}", getFullDeviceName());
    }

    /**
     * @return true if the device failed to register with the server; such a device does not count as registered
     */
    public boolean hasRegistrationError() {
        return false;
    }

    /**
     * @return true if the device can be deployed from the staged state by the server.
     */
    public boolean isDeployable() {
        return false;
    }

    /**
     * Deploys a staged device. Subclasses that are deployable do the work; this only logs.
     */
    public void deploy() {
        logger.debug("Deploy requested for device {}", getFullDeviceName());
    }

    public DeploymentStatusManager getDeploymentStatusManager() {
        return _deploymentStatusManager;
    }

    /**
     * @return the current deployment status of this device
     */
    public DeviceDeploymentStatus getDeploymentStatus() {
        return getDeploymentStatusManager().getDeploymentStatus(isDeviceStaged());
    }

    /**
     * Publishes the current deployment status of this device to the server.
     */
    protected void notifyDeploymentStatus() {
        getDeviceAPI().setDeviceDeploymentStatus(getDeviceId(),
                getDeploymentStatusManager().getDeploymentStatus(isDeviceStaged()));
    }

    public boolean isDeviceStaged() {
        return getDeviceAPI().isDeviceStaged(getDeviceId());
    }

    protected void setDeviceStaged(boolean staged) {
        getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.staged-device.staged", staged ? "Y" : "N");
    }

    /**
     * @return server and device name, for logging.
     */
    public String getFullDeviceName() {
        return _deviceServerName + "\\" + _deviceName;
    }

    protected final boolean isDeviceEnabled() {
        return getDeviceAPI().isDeviceEnabled(getDeviceId());
    }

    /**
     * Waits up to millis, returning early when {@link #interruptSleep()} is called. A pending stop then throws
     * {@link ExtDeviceStopRequestedException}, which is meant to unwind {@link #execute()}. A zero wait lasts until
     * notified.
     */
    public final void sleep(long millis) {
        synchronized (_interruptSleepLock) {
            if (isStopRequested()) {
                throw new ExtDeviceStopRequestedException("Device requested to stop.");
            }
            try {
                _interruptSleepLock.wait(millis);
            } catch (InterruptedException e) {
                // woken early; the stop check below decides what happens
            }
            if (isStopRequested()) {
                throw new ExtDeviceStopRequestedException("Device requested to stop.");
            }
        }
    }

    public final void sleep(Duration duration) {
        sleep(duration.toMillis());
    }

    /**
     * Sleeps for a random time between min and max, so that many devices do not wake together.
     */
    public final void sleepBetween(Duration min, Duration max) {
        long minMillis = min.toMillis();
        long maxMillis = Math.max(minMillis, max.toMillis());
        sleep(minMillis + ThreadLocalRandom.current().nextLong(maxMillis - minMillis + 1));
    }

    protected final void interruptSleep() {
        synchronized (_interruptSleepLock) {
            _interruptSleepLock.notifyAll();
        }
    }

    public final boolean isStopRequested() {
        return _stopRequested;
    }

    /**
     * Setting true wakes any sleep() at once.
     */
    public final void setStopRequested(boolean stopRequested) {
        _stopRequested = stopRequested;
        if (_stopRequested) {
            interruptSleep();
        }
    }

    /**
     * Signals this device to stop in the near future.
     */
    public final void signalStopRequested(boolean isBeingDeleted) {
        setStopRequested(true);
        requestStop(isBeingDeleted);
    }

    /**
     * The API this device uses to call back into the server.
     */
    public ExtDeviceAPI getDeviceAPI() {
        return _deviceAPI;
    }

    public void setDeviceAPI(ExtDeviceAPI deviceAPI) {
        _deviceAPI = deviceAPI;
    }

    public final long getDeviceId() {
        return _deviceId;
    }

    public final void setDeviceId(long deviceId) {
        _deviceId = deviceId;
    }

    public final String getDeviceName() {
        return _deviceName;
    }

    public final void setDeviceName(String deviceName) {
        _deviceName = deviceName;
    }

    public final String getDeviceServerName() {
        return _deviceServerName;
    }

    public final void setDeviceServerName(String deviceServerName) {
        _deviceServerName = deviceServerName;
    }
}

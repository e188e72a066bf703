package biz.brarorex.pcng.ext.device;

/**
 * base class for external devices
 */
public abstract class ExtDevice {

    private long _deviceId;
    private String _deviceServerName;
    private String _deviceName;
    private ExtDeviceIntegrationAPI _deviceIntegrationAPI;

    /**
     * Volatile so the device thread sees a stop set from another thread without taking a lock.
     */
    private volatile boolean _stopRequested = false;
    /**
     * Private monitor used only by sleep() and interruptSleep(). Waking a sleeping device
     * therefore never contends with other locks on this object.
     */
    private final Object _interruptSleepLock = new Object();

    /**
     * This method is called in order to read config parameters from the
     * deviceIntegrationAPI, verify them and then initialise internal variables.
     * <p/>
     * Throwing an exception from this method will cause the device to be stopped
     * and this error recorded as the device's run error.
     */
    protected abstract void readAndVerifyConfiguration();

    /**
     * This main logic for the device. When finished, by calling return, the
     * device is registered as stopped and any uncaught errors/exceptions,
     * such as a runtime exception will cause this device to stop and be marked
     * with the error.
     */
    protected abstract void execute();

    /**
     * Called when this device's configuration has changed. The device is not
     * expected to shut down; it should only respond to changes in needed config.
     * Throwing an exception from this method causes the device to be requested
     * to stop.
     */
    public abstract void deviceConfigurationChanged();

    /**
     * Request that the device stop, as soon as possible. This device may take
     * some time to actually stop, as this device may have to finish off their
     * processing at their own pace. If the device is blocked, they may not stop
     * for a while, or may not stop at all.
     */
    public abstract void requestStop(boolean isBeingDeleted);

    /**
     * Get this devices full name for logging
     */
    protected String getFullDeviceName() {
        // With server "srv1" and device "copier" this gives srv1\copier. A null part prints as
        // "null" rather than failing.
        return "" + _deviceServerName + "\\" + _deviceName;
    }

    /**
     * Convenience method to check if this device is enabled.
     */
    protected final boolean isDeviceEnabled() {
        return getDeviceIntegrationAPI().isDeviceEnabled(getDeviceId());
    }

    /**
     * Waits up to millis but can return early when interruptSleep() is called, on a spurious
     * wakeup or on an interrupt, which is swallowed. Whatever the cause, a pending stop then
     * throws ExtDeviceStopRequestedException, which is meant to unwind execute(); ExtDeviceHandler
     * treats it as a normal stop. A zero wait lasts until notified.
     */
    protected final void sleep(long millis) {
        synchronized (_interruptSleepLock) {
            if (isStopRequested()) {
                throw new ExtDeviceStopRequestedException("Device requested to stop.");
            }
            try {
                _interruptSleepLock.wait(millis);
            } catch (InterruptedException e) {
            }

            // Check is stop requested and bail out here if so.
            if (isStopRequested()) {
                throw new ExtDeviceStopRequestedException("Device requested to stop.");
            }
        }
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
     * Setting true wakes any sleep() at once, so the stop is seen straight away instead of after
     * the rest of the delay. Setting false notifies nobody.
     */
    public final void setStopRequested(boolean stopRequested) {
        _stopRequested = stopRequested;
        if (_stopRequested) {
            interruptSleep();
        }
    }

    /**
     * Signal to this device that it needs to stop at some time in the near
     * future. Irrespective of if the device can actually be stopped correctly.
     */
    public final void signalStopRequested(boolean isBeingDeleted) {
        // The flag is set before the subclass hook runs, so the stop is recorded even if
        // requestStop throws.
        setStopRequested(true);
        requestStop(isBeingDeleted);
    }

    /**
     * Interface for this device to access the API for callbacks to the
     * server
     */
    public final ExtDeviceIntegrationAPI getDeviceIntegrationAPI() {
        return _deviceIntegrationAPI;
    }

    public final void setDeviceIntegrationAPI(ExtDeviceIntegrationAPI deviceIntegrationAPI) {
        _deviceIntegrationAPI = deviceIntegrationAPI;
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

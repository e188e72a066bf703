/*
 * Contract for the component that keeps runtime state for external devices, keyed by device ID:
 * starts and stops, license flags, configuration-change times, online and ready status, error
 * state, and login and registration events. The device manager delegates starts, stops, status
 * queries and license-limit checks to it.
 */
package biz.brarorex.pcng.ext.device;

public interface ExtDeviceStateManager
{

    public abstract void startDevice(ExtDeviceManager.ExtDeviceDefinition deviceDef);

    public abstract void stopAll();

    public abstract void stopDevice(long deviceId, boolean isBeingDeleted);

    /**
     * initialiseAll sets this to false for a device skipped over its license count and to true
     * just before starting one.
     */
    public abstract void setDeviceLicensed(long deviceId, boolean licensed);

    public abstract void deviceConfigurationChanged(long deviceId);

    public abstract void notifyUserLoggedIn(long deviceId, String userName);

    public abstract void notifyDeviceRegistered(long deviceId, String deviceName);

    public abstract long getDeviceConfigurationChangedTime(long deviceId);

    public abstract void updateDeviceStatus(long deviceId, boolean online, boolean ready, String statusMessage);

    /**
     * Check status on demand (no other communication with device).
     */
    public abstract void updateDeviceStatusActivityTime(long deviceId);
    
    public abstract void updateDeviceStatus(long deviceId, boolean ready, String statusMessage);

    public abstract void setDeviceErrorState(long deviceId, Throwable t);

    public abstract void setDeviceErrorState(long deviceId, String message);

    public abstract void clearDeviceErrorState(long deviceId);

    public abstract ExtDeviceStatus getDeviceStatus(long deviceId);

    public abstract boolean isAtLicenseLimitForDeviceType(ExtDeviceType deviceType);

    public abstract AuthenticationOptions getAuthenticationOptions(long deviceId);

}

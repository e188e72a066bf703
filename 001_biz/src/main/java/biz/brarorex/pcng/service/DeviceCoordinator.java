/*
 * Coordinates external devices for vendor integrations. It registers a device with its functions,
 * initialises devices by ID, sets configuration on one device or in bulk, reports status changes
 * and exports a device in a requested format.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.ext.device.ExtDeviceStatus;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public interface DeviceCoordinator {

    ExtDeviceAPI.RegisterDeviceResponse registerDevice(String deviceName, String deviceType,
            Set<ExtDeviceFunction> functions, String vendor, @Nullable String details);

    void vendorIntegrationAvailable(String vendor);

    void initialiseDevices(List<Long> deviceIds, String vendor);

    /**
     * This single-setting form returns a boolean, while the bulk overload takes device IDs mapped
     * to name/value pairs and returns nothing.
     */
    boolean setDeviceConfig(long deviceId, String configName, @Nullable String configValue,
            @Nullable String vendor);

    void setDeviceConfig(Map<Long, Map<String, String>> configByDevice, @Nullable String vendor);

    void notifyDeviceStatusChanged(long deviceId, ExtDeviceStatus status);

    @Nullable
    String getExportedDevice(long deviceId, String format, @Nullable String vendor);
}

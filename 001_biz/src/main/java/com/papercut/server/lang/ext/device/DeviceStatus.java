package com.papercut.server.lang.ext.device;

import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;

import javax.annotation.Nullable;

/**
 * The run-time status of a device as the server knows it.
 */
public interface DeviceStatus {

    /**
     * @return the device's deployment status, or null if none was reported yet.
     */
    @Nullable
    DeviceDeploymentStatus getDeploymentStatus();

    /**
     * @return when the status was last updated, in milliseconds since the epoch.
     */
    long getStatusUpdateTime();

    /**
     * @return the device's current error, or null if it has none.
     */
    @Nullable
    String getErrorDescription();
}

package com.papercut.server.lang.ext.device.deploy;

/**
 * Works out a device's deployment status from what its handler knows.
 */
public interface DeploymentStatusManager {

    /**
     * @param staged whether the device is currently staged
     */
    DeviceDeploymentStatus getDeploymentStatus(boolean staged);
}

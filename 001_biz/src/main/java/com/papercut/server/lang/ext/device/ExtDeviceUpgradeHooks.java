package com.papercut.server.lang.ext.device;

/**
 * Hooks run while a device is upgraded from one device type to another: before the device is stopped, after it is
 * stopped and before its type changes, and after the change before it starts again.
 */
public interface ExtDeviceUpgradeHooks {

    void preStop(DeviceDefinition beforeUpgradeDeviceDefinition)
            throws ExtDeviceUpgradeException, ExtDeviceUpgradeRollbackException;

    void postStopPreUpgrade(DeviceDefinition beforeUpgradeDeviceDefinition)
            throws ExtDeviceUpgradeException, ExtDeviceUpgradeRollbackException;

    void postUpgradePreStart(DeviceDefinition postUpgradeDeviceDefinition)
            throws ExtDeviceUpgradeException, ExtDeviceUpgradeRollbackException;
}

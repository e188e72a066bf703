package com.papercut.server.lang.ext.device;

/**
 * The device type upgrades the server supports, each a (from type, to type) pair with the hooks run during the
 * upgrade.
 */
public interface ExtDeviceTypeUpgradeRegistry {

    boolean hasExtDeviceTypeUpgradePath(String fromType, String toType);

    ExtDeviceUpgradeHooks getExtDeviceTypeUpgradeHooks(String fromType, String toType);
}

package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;

public interface LicenseHelper {
    /**
     * Get the Support ID for the site
     */
    String getSupportId();

    /**
     * Initialises the licensing information
     */
    void initialiseLicensing();

    /**
     * Check if the given module is enabled on the server
     */
    boolean isModuleEnabled(ApplicationModuleEnum module);

    boolean isDeviceLicensed(long deviceId);
}

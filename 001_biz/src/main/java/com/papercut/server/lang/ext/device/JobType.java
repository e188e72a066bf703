package com.papercut.server.lang.ext.device;

/**
 * Selects which cost model {@link ExtDeviceAPI#getJobCostModel} returns.
 */
public enum JobType {
    COPY,
    SCAN,
    FAX
}

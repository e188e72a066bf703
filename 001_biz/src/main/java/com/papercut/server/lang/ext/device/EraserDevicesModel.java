package com.papercut.server.lang.ext.device;

/**
 * Totals of the paper eraser devices, shown on the dashboards.
 */
public interface EraserDevicesModel {

    /**
     * @return true if at least one eraser device is running
     */
    boolean anyErasersEnabled();

    long getTotalNumberOfErasedSheets();

    /**
     * @return the share of erased sheets that could be reused, from 0.0 to 1.0
     */
    double getTotalErasingEffectiveness();
}

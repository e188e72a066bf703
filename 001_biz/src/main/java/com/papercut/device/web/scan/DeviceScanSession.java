package com.papercut.device.web.scan;

import jakarta.validation.ConstraintViolationException;

/**
 * Runs the scan jobs of one user session on a device.
 *
 * @param <T> the device's scan job type
 */
public interface DeviceScanSession<T extends CommonScanJob<?>> {

    /**
     * Starts a scan job on the device with the given settings.
     *
     * @throws ConstraintViolationException if the device rejects the settings
     * @throws ScanJobStartFailedException  if the job could not be started
     */
    T start(ScanSettings settings) throws ConstraintViolationException, ScanJobStartFailedException;

    /**
     * Stops the session; it no longer follows its job.
     */
    void end();
}

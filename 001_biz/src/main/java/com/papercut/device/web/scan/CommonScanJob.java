package com.papercut.device.web.scan;

import com.papercut.server.lang.scan.FileTypeEnum;

/**
 * A scan job running on a device, as seen by the device web pages.
 *
 * @param <ID> the type of the device's job id
 */
public interface CommonScanJob<ID> {

    /**
     * The device's id of the job.
     */
    ID getId();

    /**
     * The server's id of the integrated scan job.
     */
    String getServerJobId();

    long getDeviceId();

    String getUsername();

    int getPagesCompleted();

    ScanInputSource getInputSource();

    FileTypeEnum getFileType();
}

/*
 * Immutable answer a device gets after starting or adding to a scan job, made of a status, a
 * message and, when one exists, the job id.
 */
package com.papercut.server.lang.scan;

import javax.annotation.Nullable;

/**
 * Answer to a device starting a scan job or attaching a file to one.
 */
public class IntegratedScanResponse {

    public enum Status {
        SUCCESS,
        ERROR
    }

    /**
     * May be null, and toString then prints "null" in its place.
     */
    @Nullable
    private final String scanJobId;
    private final Status status;
    private final String statusMessage;

    public IntegratedScanResponse(@Nullable String scanJobId, Status status, String statusMessage) {
        this.scanJobId = scanJobId;
        this.status = status;
        this.statusMessage = statusMessage;
    }

    @Nullable
    public String getScanJobId() {
        return scanJobId;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "IntegratedScanResponse[" + status + ", " + scanJobId + ", " + statusMessage + "]";
    }
}

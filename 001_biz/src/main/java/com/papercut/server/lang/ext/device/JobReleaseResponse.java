/*
 * Carries the outcome of a job release back to the device: a status, how many jobs went out, an
 * optional message for the user and, when printers were in error, which ones and in what state.
 * Instances are immutable holders with public final fields, and the shorter constructors fill the
 * missing parts with null.
 */
package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import java.io.Serializable;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Result of releasing held print jobs at a device.
 */
public final class JobReleaseResponse {

    /**
     * The printers that were in error, and their status, when jobs could not be released.
     */
    public static final class JobReleaseErrorInfo implements Serializable {
        /**
         * Fixed serialization version for this error record.
         */
        private static final long serialVersionUID = 1L;

        private final Set<Long> _printerIds;
        /**
         * May be null, so callers must check it before calling its methods.
         */
        @Nullable
        private final JobReleasePrinterStatus _printerStatus;

        public JobReleaseErrorInfo(Set<Long> printerIds, @Nullable JobReleasePrinterStatus printerStatus) {
            _printerIds = printerIds;
            _printerStatus = printerStatus;
        }

        public Set<Long> getPrinterIds() {
            return _printerIds;
        }

        @Nullable
        public JobReleasePrinterStatus getPrinterStatus() {
            return _printerStatus;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("printerIds", _printerIds)
                    .append("printerStatus", _printerStatus)
                    .toString();
        }
    }

    public final JobReleaseStatus status;
    public final int jobsReleased;
    /**
     * A message for the user at the device, such as why the jobs were not released; null if none.
     */
    @Nullable
    public final String displayMessage;
    @Nullable
    public final JobReleaseErrorInfo errorInfo;

    /**
     * Same as the four-argument constructor with no message and no error info.
     */
    public JobReleaseResponse(JobReleaseStatus status, int jobsReleased) {
        this(status, jobsReleased, null);
    }

    public JobReleaseResponse(JobReleaseStatus status, int jobsReleased, @Nullable String message) {
        this(status, jobsReleased, message, null);
    }

    /**
     * Every constructor ends here, and nothing is checked, so status and jobsReleased are stored
     * as given.
     */
    public JobReleaseResponse(JobReleaseStatus status, int jobsReleased, @Nullable String message,
            @Nullable JobReleaseErrorInfo errorInfo) {
        this.status = status;
        this.jobsReleased = jobsReleased;
        this.displayMessage = message;
        this.errorInfo = errorInfo;
    }

    /**
     * Includes the nested error info, whose own toString lists its printer ids and status.
     */
    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("status", status)
                .append("jobsReleased", jobsReleased)
                .append("displayMessage", displayMessage)
                .append("errorInfo", errorInfo)
                .toString();
    }
}

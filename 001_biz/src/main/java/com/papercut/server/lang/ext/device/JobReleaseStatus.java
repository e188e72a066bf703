package com.papercut.server.lang.ext.device;

/**
 * Outcome of releasing held print jobs at a device.
 */
public enum JobReleaseStatus {
    SUCCESS,
    NO_CREDIT,
    NO_POTENTIAL_REDIRECT_QUEUES,
    QUEUE_IN_ERROR,
    FILTER_RESTRICTION,
    ACCOUNT_SELECTION_REQUIRED
}

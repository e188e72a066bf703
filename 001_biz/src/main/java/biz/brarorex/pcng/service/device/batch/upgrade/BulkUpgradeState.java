package biz.brarorex.pcng.service.device.batch.upgrade;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the execution lifecycle state of a bulk upgrade operation.
 */
public enum BulkUpgradeState {
    PENDING,
    UPGRADING,
    WAITING_SITE_SERVER,
    RUNNING_SITE_SERVER,
    SUCCESS,
    SUCCESS_SKIPPED,
    ERROR;

    /**
     * Safely resolves a string representation to an upgrade state.
     * Fallback is PENDING if null or unknown, and ERROR if it begins with "ERROR".
     */
    public static BulkUpgradeState resolve(String value) {
        // Null and unrecognised names fall back to PENDING, so they never count as a success.
        if (value == null) {
            return PENDING;
        }
        // The prefix check runs before valueOf, so "ERROR: ..." texts map to ERROR instead of
        // throwing.
        if (StringUtils.startsWith(value, "ERROR")) {
            return ERROR;
        }
        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return PENDING;
        }
    }

    /**
     * Returns true if the state indicates a completed success (either fresh upgrade or skipped).
     */
    public boolean isSuccess() {
        // Skipped devices count toward the success total.
        return this == SUCCESS || this == SUCCESS_SKIPPED;
    }
}

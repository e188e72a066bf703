package com.papercut.server.lang.scan;

/**
 * A device's report that a scan job has finished, with the reason and a message.
 */
public class JobCompleteRequest {

    private final CompleteReason reason;
    private final String message;

    public JobCompleteRequest(CompleteReason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public CompleteReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return reason + ": " + message;
    }
}

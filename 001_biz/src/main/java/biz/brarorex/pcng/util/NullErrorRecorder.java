/*
 * An ErrorRecorder that drops every error, for callers that must pass a recorder but keep no
 * errors.
 */
package biz.brarorex.pcng.util;

/**
 * Discards all errors.
 */
public class NullErrorRecorder implements ErrorRecorder {

    @Override
    public void recordError(String message) {
        // ignored
    }

    @Override
    public void recordError(String message, Throwable cause) {
        // ignored
    }
}

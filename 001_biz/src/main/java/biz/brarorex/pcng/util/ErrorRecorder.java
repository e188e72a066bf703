package biz.brarorex.pcng.util;

/**
 * Receives errors from an operation that carries on after an error.
 */
public interface ErrorRecorder {

    void recordError(String message);

    void recordError(String message, Throwable cause);
}

package biz.brarorex.pcng.service.auth;

/**
 * Checked exception, so callers of key retrieval and token issuance must handle or declare it.
 */
public class UnifiedAuthException extends Exception {

    /**
     * Constructs a new UnifiedAuthException with the specified detail message.
     *
     * @param message
     *            the detail message
     */
    public UnifiedAuthException(final String message) {
        super(message);
    }

    /**
     * Constructs a new UnifiedAuthException with the specified detail message and
     * cause.
     *
     * @param message
     *            the detail message
     * @param cause
     *            the cause of the exception
     */
    public UnifiedAuthException(final String message, final Throwable cause) {
        // Keeps the cause so the underlying failure stays in the stack trace.
        super(message, cause);
    }
}

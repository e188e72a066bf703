/*
 * Unchecked exception for application errors. Its constructors pass the message and cause straight
 * to RuntimeException, and TextFileSignerException extends it.
 */
package biz.brarorex.pcng.util;

/**
 * General unchecked exception for application level errors.
 */
public class ApplicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}

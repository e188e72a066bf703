package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.util.ApplicationException;

/**
 * Thrown when the configured database type is not one of the supported databases.
 */
public class DatabaseNotSupportedException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public DatabaseNotSupportedException(String message) {
        super(message);
    }

    public DatabaseNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}

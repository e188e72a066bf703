/*
 * ApplicationException subtype for the database tools, passing its message and optional cause
 * straight to the parent.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.util.ApplicationException;

public class DBToolException extends ApplicationException {
    public DBToolException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBToolException(String message) {
        super(message);
    }
}

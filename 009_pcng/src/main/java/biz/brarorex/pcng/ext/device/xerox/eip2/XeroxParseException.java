/*
 * Checked exception for parse failures, built with a message and optionally a cause.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

public class XeroxParseException
        extends Exception {

    public XeroxParseException(String message) {
        super(message);
    }

    public XeroxParseException(String message, Throwable cause) {
        super(message, cause);
    }
}

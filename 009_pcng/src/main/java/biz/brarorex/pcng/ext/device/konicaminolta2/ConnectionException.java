/*
 * Checked exception that only forwards a message, a cause, or both to the Exception constructors.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable ex) {
        super(ex);
    }

    public ConnectionException(String message, Throwable ex) {
        super(message, ex);
    }
}

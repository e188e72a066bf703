/*
 * Checked exception carrying a message, a cause or both, so every method that throws it must
 * declare it.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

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

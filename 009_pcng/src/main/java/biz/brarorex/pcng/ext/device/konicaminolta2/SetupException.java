/*
 * Checked exception thrown by the device manager when a device ID is registered twice or removed
 * while unknown.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

public class SetupException extends Exception {

    public SetupException(String message) {
        super(message);
    }

    public SetupException(Throwable ex) {
        super(ex);
    }

    public SetupException(String message, Throwable ex) {
        super(message, ex);
    }
}

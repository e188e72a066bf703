/*
 * Checked exception that wraps another exception as its cause, with or without a message of its
 * own.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

public class ToshibaConnectException extends Exception {
    private static final long serialVersionUID = -706986133657687690L;

    public ToshibaConnectException(Exception e) {
        super(e);
    }

    public ToshibaConnectException(String message, Exception e) {
        super(message, e);
    }
}

/*
 * Checked exception that wraps a causing exception, optionally adding its own message.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

public class ToshibaConnectException extends Exception {

    public ToshibaConnectException(Exception e) {
        super(e);
    }

    public ToshibaConnectException(String message, Exception e) {
        super(message, e);
    }

}

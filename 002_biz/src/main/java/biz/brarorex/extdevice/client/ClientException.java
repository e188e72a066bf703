package biz.brarorex.extdevice.client;

/**
 * A failure in the device-side client. Unchecked, so callers catch it only where they can react.
 */
public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

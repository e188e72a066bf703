package biz.brarorex.pcng.webservices.xmlrpc;

/**
 * An error in a web services API call that the caller caused (bad arguments, unknown user, ...).
 * It is reported to the caller as a fault and logged at debug level only.
 */
public class ApiErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApiErrorException(String message) {
        super(message);
    }
}

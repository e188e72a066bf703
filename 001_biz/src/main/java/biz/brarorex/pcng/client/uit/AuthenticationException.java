package biz.brarorex.pcng.client.uit;

/**
 * A failure of the browser sign-in flow: bad callback, failed token exchange, timeout or an
 * unusable token.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}

package biz.brarorex.pcng.client.uit;

/**
 * The browser sign-in succeeded but the signed-in user does not exist on the server.
 */
public class UserNotFoundException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }
}

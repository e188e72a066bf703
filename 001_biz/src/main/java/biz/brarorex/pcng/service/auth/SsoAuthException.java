package biz.brarorex.pcng.service.auth;

/**
 * Checked exception for a failed SSO step: an unknown or disabled provider, a bad state token, or
 * an identity provider response that cannot be used.
 */
public class SsoAuthException extends Exception {

    public SsoAuthException(final String message) {
        super(message);
    }

    public SsoAuthException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

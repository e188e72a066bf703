/*
 * Runtime exception raised when an access token cannot be processed; it carries the token string
 * alongside the underlying cause.
 */
package biz.brarorex.pcng.domain.subscriptions;

public class AccessTokenException extends RuntimeException {
    private final String accessToken;

    public AccessTokenException(String accessToken, Throwable cause) {
        super("Error in processing access token", cause);

        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

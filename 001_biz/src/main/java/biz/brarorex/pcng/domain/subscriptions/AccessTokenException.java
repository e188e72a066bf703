/*
 * Unchecked exception for a failure while processing an access token; it keeps the token and the
 * underlying cause under a fixed message.
 */
package biz.brarorex.pcng.domain.subscriptions;

public class AccessTokenException extends RuntimeException {

    private static final long serialVersionUID = 5461925010577407802L;

    private final String accessToken;

    public AccessTokenException(String accessToken, Throwable cause) {
        super("Error in processing access token", cause);
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

}

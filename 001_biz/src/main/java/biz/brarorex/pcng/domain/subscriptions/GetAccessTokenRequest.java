/*
 * Serializable, immutable request that carries only a refresh token, set once through the
 * constructor and stored as given.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;

public class GetAccessTokenRequest implements Serializable {

    private static final long serialVersionUID = 3313716784548574399L;

    private final String refreshToken;

    public GetAccessTokenRequest(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}

/*
 * Immutable result of an OAuth2 login check with two flags: authenticated (identity proven) and
 * authorized (allowed in). The three factories produce the only consistent combinations, using ""
 * rather than null for the unused error or username. equals, hashCode and toString cover all four
 * fields.
 */
package biz.brarorex.pcng.service.oauth2;

import com.google.common.base.Objects;

import javax.annotation.Nullable;

public final class OAuth2AuthenticationResponse {
    private final boolean isAuthenticated;
    private final boolean isAuthorized;
    private final String error;
    private final String username;

    public boolean isAuthenticated() { return isAuthenticated; }
    public boolean isAuthorized() { return isAuthorized; }
    public String getError() { return error; }
    public String getUsername() { return username; }

    public OAuth2AuthenticationResponse(boolean isAuthenticated, boolean isAuthorized, String error, String username) {
        this.isAuthenticated = isAuthenticated;
        this.isAuthorized = isAuthorized;
        this.error = error;
        this.username = username;
    }

    @Override
    public String toString() {
        return "OAuth2AuthenticationResponse(isAuthenticated=" + this.isAuthenticated + ", isAuthorized=" + this.isAuthorized + ", error=" + this.error + ", username=" + this.username + ")";
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances hash alike.
        return Objects.hashCode(isAuthenticated, isAuthorized, error, username);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof OAuth2AuthenticationResponse)) return false;
        OAuth2AuthenticationResponse that = (OAuth2AuthenticationResponse) o;
        return this.isAuthenticated == that.isAuthenticated
                && this.isAuthorized == that.isAuthorized
                && Objects.equal(this.error, that.error)
                && Objects.equal(this.username, that.username);
    }

    /**
     * Both flags true with an empty error.
     */
    public static OAuth2AuthenticationResponse success(String username) {
        return new OAuth2AuthenticationResponse(true, true, "", username);
    }

    /**
     * No identity is known, so username is "" and both flags are false.
     */
    public static OAuth2AuthenticationResponse unauthenticated(String error) {
        return new OAuth2AuthenticationResponse(false, false, error, "");
    }

    /**
     * Identity proven but access denied: authenticated true, authorized false, keeping the
     * username for the caller.
     */
    public static OAuth2AuthenticationResponse unauthorized(String error, String username) {
        return new OAuth2AuthenticationResponse(true, false, error, username);
    }
}

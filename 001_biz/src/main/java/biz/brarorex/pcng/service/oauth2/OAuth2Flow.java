/*
 * Login flows, each tied to a fixed string code; getCode gives the code for an enum value and
 * fromCode maps it back.
 */
package biz.brarorex.pcng.service.oauth2;

import javax.annotation.Nullable;

public enum OAuth2Flow {
    GOOGLE_LOGIN("google-login-flow"),
    MICROSOFT_LOGIN("microsoft-login-flow"),
    MICROSOFT_USERNAME_LOGIN("microsoft-username-login-flow"),
    GOOGLE_LOGIN_MOBILE_RELEASE("google-login-flow-mobile-release"),
    MICROSOFT_USERNAME_NATIVE_CLIENT_LOGIN("microsoft-username-client-login-flow"),
    MICROSOFT_USERNAME_CLIENT_OTHER_USERNAME_LOGIN("microsoft-user-client-print-as-other-user-login-flow");

    private final String code;

    private OAuth2Flow(String code) {
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }

    /**
     * Linear scan over values(); returns null for an unknown code, and for null, since no code
     * equals null.
     */
    @Nullable
    public static OAuth2Flow fromCode(String code) {
        for (OAuth2Flow it : OAuth2Flow.values()) {
            if (it.getCode().equals(code))
                return it;
        }
        return null;
    }
}

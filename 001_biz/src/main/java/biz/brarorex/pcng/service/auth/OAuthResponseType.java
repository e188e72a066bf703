package biz.brarorex.pcng.service.auth;

/**
 * OAuth 2.0 response type for authorization endpoint.
 */
public enum OAuthResponseType {

    /**
     * Authorization Code flow - returns code in redirect URI.
     */
    CODE("code"),

    /**
     * Implicit flow - returns id_token directly in redirect URI fragment.
     */
    ID_TOKEN("id_token");

    private final String value;

    OAuthResponseType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Parse response type from string value.
     *
     * @param value response_type parameter value
     * @return corresponding OAuthResponseType
     * @throws IllegalArgumentException if value is not recognized
     */
    public static OAuthResponseType fromString(String value) {
        // Null gets its own message before the loop.
        if (value == null) {
            throw new IllegalArgumentException("" +
                    "Unknown response type: null");
        }
        // Compares with the protocol value, ignoring case, so "Id_Token" gives ID_TOKEN. Any other
        // text throws IllegalArgumentException.
        for (OAuthResponseType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown response type: " + value);
    }
}

package biz.brarorex.pcng.service.auth;

import com.fasterxml.jackson.annotation.JsonValue;

/** OIDC `prompt` values. */
public enum AuthPrompt {
    /** Silent re-auth. */
    NONE("none"),

    /** Force re-authentication even if session exists. */
    LOGIN("login");

    private final String value;

    AuthPrompt(String value) {
        this.value = value;
    }

    /**
     * Jackson writes the protocol value, so LOGIN serialises as "login", not "LOGIN".
     */
    @JsonValue
    public String getValue() {
        return value;
    }
}

/*
 * Request body for a token exchange; the JSON key "code" fills the authCode component.
 */
package biz.brarorex.pcng.webservices.rest.model.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

public record TokenApiRequest(
        @JsonProperty("clientId") String clientId,
        @JsonProperty("code") String authCode,
        @JsonProperty("codeVerifier") String codeVerifier
) {
}

/*
 * Request body whose JSON keys map one to one onto the components; only clientId is marked NotNull
 * for bean validation.
 */
package biz.brarorex.pcng.webservices.rest.model.auth;

import biz.brarorex.pcng.service.auth.AuthPrompt;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public record ParApiRequest(
        @NotNull @JsonProperty("clientId") String clientId,
        @JsonProperty("state") String state,
        @JsonProperty("codeChallenge") String codeChallenge,
        @JsonProperty("codeChallengeMethod") String codeChallengeMethod,
        @JsonProperty("port") int port,
        @JsonProperty("tokenLifetimeSeconds") int tokenLifetimeSeconds,
        @JsonProperty("prompt") AuthPrompt prompt
) {
}

package biz.brarorex.pcng.service.auth.dto;

import biz.brarorex.pcng.service.auth.AuthPrompt;

import jakarta.annotation.Nullable;

/**
 * A pushed authorization request. port is the client's local callback port for the code flow;
 * a tokenLifetimeSeconds of 0 or less asks for the client's default lifetime.
 */
public record ParServiceRequest(
        String clientId,
        String state,
        @Nullable String codeChallenge,
        @Nullable String codeChallengeMethod,
        int port,
        int tokenLifetimeSeconds,
        @Nullable AuthPrompt prompt) {

    /**
     * A request from a server-internal client that gets its token straight away (ID token flow),
     * so no code challenge is sent; the method is still named, as every request must name it.
     */
    public ParServiceRequest(String clientId, String state, @Nullable AuthPrompt prompt) {
        this(clientId, state, null, "S256", 0, 0, prompt);
    }
}

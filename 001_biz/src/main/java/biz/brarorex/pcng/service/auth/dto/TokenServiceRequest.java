package biz.brarorex.pcng.service.auth.dto;

/**
 * Exchange of an auth code for a token; codeVerifier is the PKCE verifier for the challenge sent
 * with the pushed authorization request.
 */
public record TokenServiceRequest(String clientId, String authCode, String codeVerifier) {
}

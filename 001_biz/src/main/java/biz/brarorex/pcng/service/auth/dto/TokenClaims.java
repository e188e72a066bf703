package biz.brarorex.pcng.service.auth.dto;

/**
 * Claims of a unified auth JWT: the user (subject), the client it is issued to (audience) and how
 * long it is valid.
 */
public record TokenClaims(String subject, String audience, int lifetimeSeconds) {
}

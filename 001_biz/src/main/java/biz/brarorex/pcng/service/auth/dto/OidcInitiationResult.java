package biz.brarorex.pcng.service.auth.dto;

/**
 * Start of an OIDC login: the browser is redirected to the provider's authorization URL.
 */
public record OidcInitiationResult(String destinationUrl, String state) implements SsoInitiationResult {
}

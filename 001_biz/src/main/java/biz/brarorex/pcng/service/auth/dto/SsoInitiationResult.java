package biz.brarorex.pcng.service.auth.dto;

/**
 * What an SSO handler gives back when it starts a login: where to send the browser, and the state
 * token that the identity provider returns with its callback.
 */
public sealed interface SsoInitiationResult permits OidcInitiationResult, SamlInitiationResult {

    String destinationUrl();

    String state();
}

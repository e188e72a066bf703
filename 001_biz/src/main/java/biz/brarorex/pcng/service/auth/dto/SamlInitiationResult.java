package biz.brarorex.pcng.service.auth.dto;

/**
 * Start of a SAML login. With redirect binding the destination URL already carries the request;
 * with POST binding the page posts the encoded SAML request and the relay state (the state token)
 * to the destination URL.
 */
public record SamlInitiationResult(String destinationUrl, String state, boolean isPost, String samlRequestXml)
        implements SsoInitiationResult {
}

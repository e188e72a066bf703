package biz.brarorex.pcng.service.auth.dto;

import jakarta.annotation.Nullable;

/**
 * Result of a SAML callback; principal is the text form of the authenticated principal.
 */
public record SamlAuthResult(String username, @Nullable String requestUri, @Nullable String principal)
        implements SsoAuthResult {
}

package biz.brarorex.pcng.service.auth.dto;

import jakarta.annotation.Nullable;

/**
 * Result of a successful SSO callback: the user the identity provider vouched for and the unified
 * auth request URI the login was started for (null when there was none).
 */
public interface SsoAuthResult {

    String username();

    @Nullable
    String requestUri();
}

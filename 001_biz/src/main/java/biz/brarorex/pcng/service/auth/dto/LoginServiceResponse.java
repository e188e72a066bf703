package biz.brarorex.pcng.service.auth.dto;

import biz.brarorex.pcng.service.auth.OAuthResponseType;

import jakarta.annotation.Nullable;

/**
 * Where the browser goes after a unified auth login. For ID token clients jwtToken and cookiePath
 * say which cookie to set; logoutSession says whether the web session ends.
 */
public record LoginServiceResponse(
        OAuthResponseType responseType,
        @Nullable String jwtToken,
        @Nullable String cookiePath,
        boolean logoutSession,
        String redirectUri) {
}

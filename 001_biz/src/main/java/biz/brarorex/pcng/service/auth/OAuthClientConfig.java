package biz.brarorex.pcng.service.auth;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import java.nio.charset.StandardCharsets;

/**
 * Configuration for a trusted OAuth 2.0 client.
 *
 * @param clientId
 *            The client identifier
 * @param responseType
 *            The response type (CODE or ID_TOKEN)
 * @param baseRedirectUri
 *            The base redirect URI (may contain {port} and {authCode}
 *            placeholders)
 * @param logoutSessionAfterPromptLogin
 *            If true, the session is logged out for prompt=login
 * @param defaultTokenLifetimeSeconds
 *            Default token lifetime
 * @param maxTokenLifetimeSeconds
 *            Maximum allowed token lifetime
 * @param cookiePath
 *            Path for session cookie scoping. Null for root (/).
 * @param loginMessageKey
 *            i18n message key for the login prompt message
 */
public record OAuthClientConfig(@NotNull String clientId, @NotNull OAuthResponseType responseType,
        @NotNull String baseRedirectUri, boolean logoutSessionAfterPromptLogin, int defaultTokenLifetimeSeconds,
        int maxTokenLifetimeSeconds, @Nullable String cookiePath, @NotNull String loginMessageKey) {

    /**
     * Placeholders are matched as literal text in baseRedirectUri.
     */
    public static final String PORT_PLACEHOLDER = "{port}";
    public static final String AUTH_CODE_PLACEHOLDER = "{authCode}";
    public static final String PARAM_STATE = "state";

    /**
     * Returns the redirect URI with the ephemeral port and auth code placeholders
     * replaced.
     *
     * @param ephemeralPort
     *            The ephemeral port from the session
     * @param authCode
     *            The authorization code from the session
     * @param state
     *            The state to append, if not blank
     *
     * @return The resolved redirect URI
     */
    public String buildRedirectUri(@NotNull Integer ephemeralPort, @NotNull String authCode, String state) {
        String resolvedUri = baseRedirectUri.replace(PORT_PLACEHOLDER, ephemeralPort.toString()).replace(
                AUTH_CODE_PLACEHOLDER, authCode);
        return appendStateParam(resolvedUri, state);
    }

    /**
     * No placeholder substitution here. Any {port} or {authCode} stays in the URI as written.
     */
    public String buildRedirectUri(String state) {
        return appendStateParam(baseRedirectUri, state);
    }

    /**
     * True only when the client flag is set and the prompt is LOGIN. A null prompt gives false.
     */
    public boolean isLogoutSession(final AuthPrompt authPrompt) {
        // Determine if logging in again. Use for session purposes
        return logoutSessionAfterPromptLogin && authPrompt == AuthPrompt.LOGIN;
    }

    private String appendStateParam(String uri, String state) {
        // A null, empty or whitespace-only state returns the URI untouched.
        if (StringUtils.isBlank(state)) {
            return uri;
        }
        // Adds state as a query parameter, joined with "&" when a query already exists. For
        // example, ".../cb?x=1" with state "s1" becomes ".../cb?x=1&state=s1".
        return UriComponentsBuilder.fromUriString(uri)
                .queryParam(PARAM_STATE, UriUtils.encode(state, StandardCharsets.UTF_8)).build().toUriString();
    }
}

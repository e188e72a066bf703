package biz.brarorex.pcng.service.auth;

/** Detected identity of the SSO provider. */
public enum ProviderIdentity {
    AZURE,
    OKTA,
    GOOGLE,
    /**
     * Fallback when no known domain appears in the provider URLs.
     */
    GENERIC
}

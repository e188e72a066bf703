package biz.brarorex.pcng.service.auth;

/** Sealed interface for SSO provider configurations. */
public sealed interface AuthProviderConfig permits SamlProviderConfig {

    /**
     * Returns the unique identifier for this provider configuration.
     *
     * @return the provider configuration ID
     */
    long id();

    /**
     * Returns the internal name of this provider.
     *
     * @return the provider name
     */
    String name();

    /**
     * Returns the display label shown to users during login.
     *
     * @return the display label
     */
    String displayName();

    /**
     * Returns whether this provider is enabled for authentication.
     *
     * @return true if enabled, false otherwise
     */
    boolean enabled();

    /**
     * Returns the display order priority.
     *
     * @return the display order
     */
    int displayOrder();

    /**
     * Protocol of this provider. SamlProviderConfig always returns SAML2.
     */
    SsoTypeEnum getSsoType();

    /**
     * Get the detected identity of this provider.
     *
     * @return the provider identity (AZURE, OKTA, etc.)
     */
    ProviderIdentity getIdentity();
}

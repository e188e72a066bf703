package biz.brarorex.pcng.service.auth;

/**
 * Service for looking up trusted OAuth 2.0 clients.
 */
public interface TrustedClientService {

    /**
     * Look up a trusted client by its client ID.
     *
     * @param clientId The OAuth 2.0 client identifier
     *
     * @return OAuthClientConfig for the client
     */
    OAuthClientConfig getClient(String clientId);
}

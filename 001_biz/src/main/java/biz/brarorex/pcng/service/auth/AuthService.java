package biz.brarorex.pcng.service.auth;

import biz.brarorex.pcng.service.auth.dto.SsoAuthResult;
import biz.brarorex.pcng.service.auth.dto.SsoInitiationResult;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

/**
 * Authentication service interface for SSO operations.
 * <p>
 * Provides SSO-specific authentication operations including SSO flow
 * initiation, callback processing, and provider management.
 */
public interface AuthService {

    /** Default SSO authentication request TTL in seconds (10 minutes). */
    int SSO_AUTH_TTL_DEFAULT = 600;

    /**
     * Initiates login for the given SSO provider.
     *
     * @param httpRequest
     *            the HTTP request
     * @param tenantId
     *            the tenant ID
     * @param providerName
     *            the SSO provider name
     * @throws SsoAuthException
     *             if provider not found or initiation fails
     */
    SsoInitiationResult initiateLogin(HttpServletRequest httpRequest, long tenantId, String providerName)
            throws SsoAuthException;

    /**
     * Stores an SSO response for correlation with the given key.
     *
     * @param responseKey
     *            the correlation key
     * @param responseData
     *            the response data to store
     * @throws SsoAuthException
     *             if storage fails
     */
    void storeResponse(String responseKey, String responseData) throws SsoAuthException;

    /**
     * Processes the callback from the IdP.
     *
     * @param httpRequest
     *            the HTTP request
     * @return SsoAuthResult with authentication details
     * @throws SsoAuthException
     *             if callback processing fails
     */
    SsoAuthResult processCallback(HttpServletRequest httpRequest) throws SsoAuthException;

    /**
     * Lists all enabled SSO providers in display order.
     *
     * @return list of enabled provider configs, in display order
     * @throws SsoAuthException
     *             if the providers cannot be loaded
     */
    List<AuthProviderConfig> getEnabledProvidersInDisplayOrder() throws SsoAuthException;

    /**
     * Initiates a "test login" restricted to a specific provider.
     *
     * @param httpRequest
     *            the HTTP request
     * @param providerConfig
     *            the provider config to test
     * @throws SsoAuthException
     *             if the flow fails
     */
    SsoInitiationResult initiateTestLogin(HttpServletRequest httpRequest, AuthProviderConfig providerConfig)
            throws SsoAuthException;

    /**
     * Checks if the given state token is from a test flow.
     *
     * @param state
     *            the state parameter from the callback
     * @return true if this is a test flow
     */
    boolean isTestFlow(String state);

    /**
     * Processes a callback for a test flow.
     *
     * @param httpRequest
     *            the HTTP request
     * @return SsoAuthResult with authentication details
     * @throws SsoAuthException
     *             if callback processing fails
     */
    SsoAuthResult processTestCallback(HttpServletRequest httpRequest) throws SsoAuthException;
}

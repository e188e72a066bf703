package biz.brarorex.pcng.service.auth;

import biz.brarorex.pcng.service.auth.dto.SsoAuthResult;
import biz.brarorex.pcng.service.auth.dto.SsoInitiationResult;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handles SSO authentication operations for a specific protocol (SAML2, OIDC).
 *
 * Implementations handle the protocol-specific details of SSO authentication
 * flows.
 */
public interface SsoHandler {

    /**
     * Returns the SSO type this handler supports.
     *
     * @return the SsoType enum value
     */
    SsoTypeEnum getSupportedSsoType();

    /**
     * Initiates an SSO flow.
     * @param config      the SSO configuration to use
     * @param httpRequest the HTTP request
     */
    SsoInitiationResult initiate(AuthProviderConfig config, HttpServletRequest httpRequest) throws SsoAuthException;

    /**
     * Processes OAuth callback or equivalent.
     * @param config      the SSO configuration to use
     * @param httpRequest the HTTP request
     * @param code        the authorization code from the IdP
     * @param state       the state token
     */
    SsoAuthResult processCallback(AuthProviderConfig config, HttpServletRequest httpRequest,
                                  String code, String state) throws SsoAuthException;
}

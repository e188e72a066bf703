package biz.brarorex.pcng.service.auth;

import biz.brarorex.pcng.service.auth.dto.LoginServiceRequest;
import biz.brarorex.pcng.service.auth.dto.LoginServiceResponse;
import biz.brarorex.pcng.service.auth.dto.ParServiceRequest;
import biz.brarorex.pcng.service.auth.dto.ParServiceResponse;
import biz.brarorex.pcng.service.auth.dto.TokenServiceRequest;

import jakarta.annotation.Nullable;

/**
 * Unified authentication for trusted clients: a pushed authorization request (PAR) registers an
 * auth context, the web login links a user to it, and the client then gets a signed JWT, either
 * straight away (ID token clients) or by exchanging an auth code with PKCE.
 */
public interface UnifiedAuthService {

    /**
     * Step 1: stores the client's request and returns the request URI that the login page is
     * opened with.
     */
    ParServiceResponse registerAuthContext(ParServiceRequest request) throws UnifiedAuthException;

    /**
     * Step 2: links the logged in user to the stored request and says where to send the browser.
     * Each request URI can be used once.
     */
    LoginServiceResponse generateLoginResponse(LoginServiceRequest request) throws UnifiedAuthException;

    /**
     * Step 3: exchanges a one-time auth code for a signed JWT.
     */
    String exchangeCodeForToken(TokenServiceRequest request) throws UnifiedAuthException;

    /**
     * @return the prompt the client asked for with the request URI, or null if none
     */
    @Nullable
    AuthPrompt getAuthPrompt(String requestUri) throws UnifiedAuthException;

    /**
     * @return the message key of the login page header for the request URI's client, or null
     */
    @Nullable
    String getLoginTargetMessageKey(String requestUri);

    /**
     * Drops the prompt stored with the request URI, so that it is applied only once.
     */
    void clearAuthPrompt(String requestUri);
}

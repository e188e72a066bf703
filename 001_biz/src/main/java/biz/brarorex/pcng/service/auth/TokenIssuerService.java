package biz.brarorex.pcng.service.auth;

import biz.brarorex.pcng.service.auth.dto.TokenClaims;

import com.nimbusds.jose.jwk.RSAKey;

import java.security.interfaces.RSAPublicKey;

/**
 * Service for issuing unified JWT tokens.
 * <p>
 * The public key can be used to verify these tokens.
 */
public interface TokenIssuerService {

    /**
     * Issues a JWT with the given claims.
     *
     * @param claims The token claims
     *
     * @return Signed JWT string
     * @throws UnifiedAuthException If JWT creation fails
     */
    String issueToken(TokenClaims claims) throws UnifiedAuthException;

    /**
     * Returns the public signing key for token verification.
     *
     * @return RSA key
     * @throws UnifiedAuthException If key retrieval fails
     */
    RSAKey getPublicSigningKey() throws UnifiedAuthException;

    /**
     * Returns the public key for verifying JWT signatures.
     *
     * @return RSAPublicKey for signature verification.
     * @throws UnifiedAuthException If key retrieval fails
     */
    RSAPublicKey getPublicVerificationKey() throws UnifiedAuthException;
}

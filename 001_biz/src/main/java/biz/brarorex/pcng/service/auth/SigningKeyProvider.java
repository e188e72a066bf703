package biz.brarorex.pcng.service.auth;

import com.nimbusds.jose.jwk.RSAKey;

/**
 * Provides access to the RSA signing key.
 */
public interface SigningKeyProvider {

    /**
     * Returns the RSA key for signing/verifying JWTs.
     *
     * @return The RSA key
     * @throws UnifiedAuthException If key retrieval fails.
     */
    RSAKey getSigningKey() throws UnifiedAuthException;
}

/*
 * Loads the server's RSA key pair from the server keystore once and hands it out as a Nimbus
 * RSAKey for signing. getSigningKey keeps the key in a volatile field using double-checked
 * locking, so concurrent first callers trigger just one load and later calls return the cached key
 * without locking. The loader prefers the high-security alias, falls back to the default
 * certificate alias, and uses the chosen alias as the key ID.
 */
package biz.brarorex.pcng.service.auth.impl;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.server.ServerKeyStore;
import biz.brarorex.pcng.service.auth.SigningKeyProvider;
import biz.brarorex.pcng.service.auth.UnifiedAuthException;

import com.nimbusds.jose.jwk.RSAKey;

import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SigningKeyProviderImpl implements SigningKeyProvider {
    private static final Logger logger = LoggerFactory.getLogger(SigningKeyProviderImpl.class);

    /**
     * Null until the first successful load; a failed load throws before assignment, so the next
     * call tries again.
     */
    private volatile RSAKey cachedRSAKey;

    @Override
    public RSAKey getSigningKey() throws UnifiedAuthException {

        // The volatile field is read once into a local so that the check and the return see the
        // same value.
        RSAKey rsaKey = cachedRSAKey;

        if (rsaKey == null) {
            synchronized (this) {
                // Read again under the lock because another thread may have finished loading while
                // this one waited.
                rsaKey = cachedRSAKey;

                if (rsaKey == null) {
                    rsaKey = loadSigningKey();
                    cachedRSAKey = rsaKey;
                }
            }
        }

        return rsaKey;
    }

    private RSAKey loadSigningKey() throws UnifiedAuthException {

        logger.debug("Loading signing key from server keystore...");

        try {
            KeyStore keyStore = ServerKeyStore.getKeyStore();

            if(keyStore == null) {
                logger.debug("Failed to load KeyStore: ServerKeyStore.getKeyStore() returned null.");
                throw new UnifiedAuthException("Unable to load the server keystore.");
            }

            String keyAlias = ServerKeyStore.getHighSecurityCertAlias();

            if (StringUtils.isBlank(keyAlias)) {
                logger.debug("High security cert alias not found, falling back to default cert alias.");
                keyAlias = ServerKeyStore.getCertAlias();
            }

            if (StringUtils.isBlank(keyAlias)) {
                logger.debug("Failed to locate a suitable key alias in the keystore.");
                throw new UnifiedAuthException("Could not find a suitable key alias in the server keystore.");
            }

            logger.debug("Using key alias: [{}]", keyAlias);

            // The key entry is unlocked with the server SSL key password from server config.
            char[] keyPassword = ServerConfig.getInstance().getServerSslKeyPassword().toCharArray();

            RSAPrivateKey privateKey = (RSAPrivateKey) keyStore.getKey(keyAlias, keyPassword);
            // The public key is taken from the certificate stored under the same alias.
            RSAPublicKey publicKey = (RSAPublicKey) keyStore.getCertificate(keyAlias).getPublicKey();

            if (privateKey == null || publicKey == null) {
                logger.debug("Private or public key missing for alias: [{}]", keyAlias);
                throw new UnifiedAuthException("Private or public key not found in keystore for alias: " + keyAlias);
            }

            logger.debug("Successfully loaded and cached RSA signing key (ID: [{}])", keyAlias);

            // The alias becomes the key ID, which the token issuer copies into each JWT header.
            return new RSAKey.Builder(publicKey)
                    .privateKey(privateKey)
                    .keyID(keyAlias)
                    .build();

        } catch (Exception e) {
            // Every exception is wrapped here, including the UnifiedAuthExceptions thrown above in
            // this try block.
            logger.debug("Failed to load RSA key pair from ServerKeyStore: [{}]", e.getMessage(), e);
            throw new UnifiedAuthException("Failed to load RSA key pair from ServerKeyStore", e);
        }
    }
}

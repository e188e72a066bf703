/*
 * Issues RS256-signed JWTs and exposes the matching public key, using the key pair from
 * SigningKeyProvider. issueToken builds the claims from the caller's subject, audience and
 * lifetime, adds a random token ID, a fixed issuer and issue and expiry times, then signs the
 * token with the private key and serializes it. The two getters return public forms of that same
 * key so other code can verify the tokens it issues.
 */
package biz.brarorex.pcng.service.auth.impl;

import biz.brarorex.pcng.service.auth.SigningKeyProvider;
import biz.brarorex.pcng.service.auth.TokenIssuerService;
import biz.brarorex.pcng.service.auth.UnifiedAuthException;
import biz.brarorex.pcng.service.auth.dto.TokenClaims;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("tokenIssuerService")
public class TokenIssuerServiceImpl implements TokenIssuerService {

    private static final Logger logger = LoggerFactory.getLogger(TokenIssuerServiceImpl.class);
    private final SigningKeyProvider signingKeyProvider;

    public TokenIssuerServiceImpl(SigningKeyProvider signingKeyProvider) {
        this.signingKeyProvider = signingKeyProvider;
    }

    @Override
    public String issueToken(TokenClaims claims) throws UnifiedAuthException {
        try {
            logger.debug("Issuing new JWT for subject: [{}]", claims.subject());

            RSAKey rsaKey = signingKeyProvider.getSigningKey();
            RSASSASigner signer = new RSASSASigner(rsaKey);

            Instant now = Instant.now();
            // Expiry is the issue time plus the requested lifetime; a lifetime of 3600 gives a
            // token that expires one hour after issue.
            Instant exp = now.plusSeconds(claims.lifetimeSeconds());

            logger.debug("Token validity: Issued at [{}], Expires at [{}]", now, exp);

            JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                    .subject(claims.subject())
                    .audience(claims.audience())
                    .jwtID(UUID.randomUUID().toString())
                    .issuer("papercut")
                    .issueTime(Date.from(now))
                    .expirationTime(Date.from(exp))
                    .build();

            // The header carries the key ID so a verifier can pick the matching public key.
            SignedJWT signedJWT = new SignedJWT(
                    new JWSHeader.Builder(JWSAlgorithm.RS256)
                            .keyID(rsaKey.getKeyID())
                            .build(),
                    claimsSet
            );

            logger.debug("Signing JWT with key ID: [{}]", rsaKey.getKeyID());
            signedJWT.sign(signer);

            logger.debug("Successfully issued signed JWT for subject: [{}]", claims.subject());
            return signedJWT.serialize();
        } catch (Exception e) {
            // Any failure in loading the key, signing or serializing is wrapped in
            // UnifiedAuthException.
            logger.debug("Failed generating jwt token, error: {}", e.getMessage(), e);
            throw new UnifiedAuthException("JWT generation failed, ", e);
        }
    }

    @Override
    public RSAKey getPublicSigningKey() throws UnifiedAuthException {
        // toPublicJWK drops the private part, leaving only the public key and its key ID, in a
        // form fit for publishing.
        return signingKeyProvider.getSigningKey().toPublicJWK();
    }

    @Override
    public RSAPublicKey getPublicVerificationKey() throws UnifiedAuthException {
        try {
            // The conversion to a JDK public key can throw, so its failure is wrapped here
            // alongside failures in loading the key.
            return signingKeyProvider.getSigningKey().toRSAPublicKey();
        } catch (Exception e) {
            logger.debug("Failed getting signing key, error: {}", e.getMessage(), e);
            throw new UnifiedAuthException("Failed to get signing key, ", e);
        }
    }

}

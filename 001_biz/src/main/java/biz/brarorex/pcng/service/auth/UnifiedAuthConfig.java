package biz.brarorex.pcng.service.auth;

import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.UnresolvableKeyException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UnifiedAuthConfig {

    /**
     * Bean name, shared so that injection points can select this builder by name.
     */
    public static final String UNIFIED_AUTH_JWT_CONSUMER = "unifiedAuthJwtConsumer";

    /**
     * JwtConsumerBuilder for verifying unified JWT tokens. Configured with a key
     * resolver that uses TokenIssuerService to get the public verification key
     * each time a key is resolved.
     * <p>
     * Verification enforces:
     * <ul>
     * <li>issuer == "papercut"</li>
     * <li>jti is present</li>
     * <li>exp is present</li>
     * </ul>
     *
     * @return JwtConsumerBuilder configured for unified JWT verification
     */
    @Bean(UNIFIED_AUTH_JWT_CONSUMER)
    public JwtConsumerBuilder jwtConsumer(TokenIssuerService tokenIssuerService) {
        // Returns a builder, not a consumer. Each user builds its own consumer and may add further
        // requirements first.
        return new JwtConsumerBuilder()
                .setExpectedIssuer("papercut")
                // Require jti (JWT ID) claim
                .setRequireJwtId()

                // Use the token issuer service to resolve verification keys
                .setVerificationKeyResolver((jws, context) -> {
                    // The key is fetched on every resolution, so a new key from the service is
                    // used without rebuilding the bean.
                    try {
                        return tokenIssuerService.getPublicVerificationKey();
                    } catch (Exception e) {
                        // Every failure, unchecked ones included, is wrapped so that it reaches
                        // the consumer as a failed verification rather than an arbitrary
                        // exception.
                        throw new UnresolvableKeyException("Verification key retrieval failed", e);
                    }
                })
                // Require exp (Expiration Time) claim
                .setRequireExpirationTime();
    }

}

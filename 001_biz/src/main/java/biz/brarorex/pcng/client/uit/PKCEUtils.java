package biz.brarorex.pcng.client.uit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Proof Key for Code Exchange (RFC 7636) values for the browser sign-in flow. The server checks
 * that the base64url SHA-256 of the verifier equals the challenge sent with the PAR request.
 */
final class PKCEUtils {

    private static final String CODE_CHALLENGE_METHOD = "S256";

    private static final SecureRandom RANDOM = new SecureRandom();

    private PKCEUtils() {
    }

    /**
     * 32 random bytes, base64url-encoded without padding (43 characters).
     */
    static String generateCodeVerifier() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String generateCodeChallenge(String codeVerifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    static String getCodeChallengeMethod() {
        return CODE_CHALLENGE_METHOD;
    }
}

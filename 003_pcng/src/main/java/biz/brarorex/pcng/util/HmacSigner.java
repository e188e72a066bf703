/*
 * Computes HMAC-SHA-256 or HMAC-SHA-1 signatures of strings and returns them as URL-safe Base64
 * without padding. The constructor checks the key once and builds one key spec per algorithm. Each
 * public sign method passes its algorithm and the matching spec to a shared private method, which
 * creates a new Mac on every call, so no Mac state is kept between calls.
 */
package biz.brarorex.pcng.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HmacSigner signs strings using HMAC with SHA-256 or SHA-1, returning URL-safe Base64 without padding.
 */
public final class HmacSigner {
    public enum SupportedAlgorithm {
        SHA_256("HmacSHA256", "HMAC SHA-256"),
        SHA_1("HmacSHA1", "HMAC SHA-1");

        /**
         * jcaName is the name given to both Mac.getInstance and SecretKeySpec; logFormat appears
         * only in failure messages.
         */
        private final String jcaName;
        private final String logFormat;

        SupportedAlgorithm(final String jcaName, final String logFormat) {
            this.jcaName = jcaName;
            this.logFormat = logFormat;
        }

        public String getJcaName() {
            return jcaName;
        }

        public String getLogFormat() {
            return logFormat;
        }
    }

    private final SecretKeySpec sha256KeySpec;
    private final SecretKeySpec sha1KeySpec;

    /**
     * Constructor.
     *
     * @param key the key to use for signing. Must not be null or blank.
     */
    public HmacSigner(final String key) {
        Objects.requireNonNull(key, "Signing key cannot be null");
        // Only the trimmed text is checked for blankness; the untrimmed key is what gets encoded,
        // so surrounding spaces stay part of the key.
        if (key.trim().isEmpty()) {
            throw new IllegalArgumentException("Signing key cannot be empty or blank");
        }
        final byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        sha256KeySpec = new SecretKeySpec(keyBytes, SupportedAlgorithm.SHA_256.getJcaName());
        sha1KeySpec = new SecretKeySpec(keyBytes, SupportedAlgorithm.SHA_1.getJcaName());
    }

    public String signInSha256(final String data) {
        return sign(data, SupportedAlgorithm.SHA_256, sha256KeySpec);
    }

    public String signInSha1(final String data) {
        return sign(data, SupportedAlgorithm.SHA_1, sha1KeySpec);
    }

    private String sign(final String data, final SupportedAlgorithm algorithm, final SecretKeySpec keySpec) {
        if (data == null) {
            throw new IllegalArgumentException("Data to sign cannot be null");
        }

        try {
            // A fresh Mac per call keeps concurrent callers from sharing mutable Mac state.
            final Mac mac = Mac.getInstance(algorithm.getJcaName());
            mac.init(keySpec);

            final byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Dropping padding turns a 32-byte SHA-256 result into 43 characters instead of 44.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(rawHmac);
        } catch (final NoSuchAlgorithmException | InvalidKeyException e) {
            // Checked JCA exceptions are wrapped unchecked so callers need no throws clause.
            throw new RuntimeException("Failed to generate " + algorithm.getLogFormat() + " signature", e);
        }
    }
}

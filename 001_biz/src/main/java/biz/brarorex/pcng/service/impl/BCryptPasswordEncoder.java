package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.InternalPasswordEncoder;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Password encoder using the BCrypt method.
 * The encoded form is the BCrypt hash prefixed with {@code HASH:}.
 */
@Component("passwordEncoder")
public class BCryptPasswordEncoder implements InternalPasswordEncoder {

    /**
     * Strength is read from ServerConfig once, when this bean is created. needsMigration reads it
     * again on every call.
     */
    private final org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder encoder =
            new org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder(
                    ServerConfig.getInstance().getInternalUserPasswordHashEncodeStrength());

    public BCryptPasswordEncoder() {
    }

    /**
     * Encode the raw password with BCrypt function.
     *
     * We prepend the {@code HASH:} tag to denote the scheme.
     * The salt is included by {@code BCrypt} internally.
     *
     * We also prepend the normalised {@code salt} to the password before encoding.
     *
     * @param salt the values to prepend to the plaintext/raw password
     * @param password the plaintext/raw password, not {@code null}
     * @return the encoded password
     */
    @Override
    public String encode(final String salt, final String password) {
        // Because the salt is normalised, " Bob " and "bob" give hashes that match the same
        // password. A null salt adds nothing.
        return "HASH:" + encoder.encode(
                // Salt is normalised to trimmed lower case
                normalise(salt) + password);
    }

    /**
     * Compare the raw password with the encoded BCrypt password
     *
     * @param salt the same values as passed to {@code encode}
     * @param password the raw password, not {@code null}
     * @param encodedCredentials the encoded BCrypt password string
     * @return {@code true} if the password when encoded matches the stored one, {@code false} for invalid
     * @see #encode(String, String)
     */
    @Override
    public boolean matches(final String salt, final String password, final String encodedCredentials) {

        // The "HASH:" prefix is stripped before comparison, because BCrypt sees only its own hash
        // string.
        final String hashed = StringUtils.substringAfter(encodedCredentials, "HASH:");

        // Salt is normalised to trimmed lower case
        return encoder.matches(normalise(salt) + password, hashed);
    }

    /**
     * Admin credentials use the same scheme as ordinary ones.
     */
    @Override
    public String encodeAdmin(final String salt, final java.lang.String password) {
        return encode(salt, password);
    }

    @Override
    public boolean matchesAdmin(final String salt, final String password, final java.lang.String encodedCredentials) {
        return matches(salt, password, encodedCredentials);
    }

    private String normalise(@Nullable final String salt) {
        return (salt == null) ? "" : salt.trim().toLowerCase();
    }

    /**
     * Inspects the {@code encodedCredentials} to determine whether the password should be rehashed.
     * We always check that:
     * <ol>
     *     <li>it's a HASH: hash</li>
     *     <li>the hash has the expected number of parts</li>
     *     <li>the hash strength equals {@link ServerConfig#getInternalUserPasswordHashEncodeStrength()}</li>
     * </ol>
     *
     * @param encodedCredentials the stored encoded password.
     * @return {@code true} the password should be rehashed (could be legacy),
     *  {@code false} the password is compliant
     */
    public boolean needsMigration(final String encodedCredentials) {

        // Null, or any value without the prefix, is treated as legacy and needs rehashing.
        if (encodedCredentials == null || !encodedCredentials.startsWith("HASH:")) {
            return true;
        }

        // Expected form: $version$cost$salt+hash, so parts[2] is the cost
        final String hashed = StringUtils.substringAfter(encodedCredentials, "HASH:");
        // "$2a$10$abc..." splits into "", "2a", "10", "abc...". The leading empty part puts the
        // cost at index 2, and fewer than four parts means the hash is malformed.
        final String[] parts = hashed.split("\\$");

        if (parts.length < 4) {
            return true;
        }
        // check cost is valid (must be int)
        try {
            final int strength = Integer.parseInt(parts[2]);
            // Any cost other than the currently configured one triggers a rehash, so changing the
            // strength setting marks existing hashes for migration.
            return strength != ServerConfig.getInstance().getInternalUserPasswordHashEncodeStrength();
        }
        catch (final NumberFormatException nfe) {
            return true;
        }
    }
}

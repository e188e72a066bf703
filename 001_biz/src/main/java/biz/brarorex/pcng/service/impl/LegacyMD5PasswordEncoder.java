/*
 * Hashes and verifies passwords for internal users and admins. Both inputs are trimmed, with null
 * becoming empty, and the username is lowercased. The two are then joined with "|", and the result
 * is "HASH:" followed by the MD5 sum from Checksum. Internal users get a fixed salt prepended,
 * while admins get none. Matching recomputes the hash and compares the strings.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.util.Checksum;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/** Password encoder that produces salted MD5 hashes prefixed with "HASH:". */
@Component("legacyPasswordEncoder")
public class LegacyMD5PasswordEncoder implements InternalPasswordEncoder {
    @Override
    public String encode(String username, String password) {
        return CryptoUtils.getHashedInternalUserPassword(username, password);
    }

    @Override
    public boolean matches(String username, String password, String encodedPassword) {
        // StringUtils.equals is null-tolerant, and the computed side always carries the "HASH:"
        // prefix, so a null stored value never matches.
        return StringUtils.equals(CryptoUtils.getHashedInternalUserPassword(username, password), encodedPassword);
    }

    @Override
    public String encodeAdmin(String adminUser, String adminPassword) {
        return CryptoUtils.getHashedAdminPassword(adminUser, adminPassword);
    }

    @Override
    public boolean matchesAdmin(String adminUsername, String adminPassword, String encodedAdminPassword) {
        return StringUtils.equals(CryptoUtils.getHashedAdminPassword(adminUsername, adminPassword), encodedAdminPassword);
    }

    private static final class CryptoUtils {
        private final static String INTERNAL_USERS_PASSWORD_SALT = "<internal-users-password-salt>";

        public static String getHashedAdminPassword(String adminUser, String adminPassword) {
            // Because of trimming and lowercasing, "Admin " and "admin" produce the same hash.
            adminUser = StringUtils.trimToEmpty(adminUser).toLowerCase();
            adminPassword = StringUtils.trimToEmpty(adminPassword);

            // For example, admin "Root" with password " pw " gives the input "root|pw".
            String input = adminUser + "|" + adminPassword;
            return "HASH:" + Checksum.getMD5Sum(input);
        }

        public static String getHashedInternalUserPassword(String username, String password) {
            username = StringUtils.trimToEmpty(username).toLowerCase();
            password = StringUtils.trimToEmpty(password);

            // The salt sits directly before the username, with no separator between them.
            String input = INTERNAL_USERS_PASSWORD_SALT + username + "|" + password;
            return "HASH:" + Checksum.getMD5Sum(input);
        }
    }
}
